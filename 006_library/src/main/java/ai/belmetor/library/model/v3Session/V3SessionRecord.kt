package ai.belmetor.library.model.v3Session

/**
 * A v3 session as the cache keeps it: [sessionJson] is [Session.toJson] with the partial id; the
 * duration (µs) is known once it ended; [deviceUsageJson] is its rating dialog data, if any;
 * [srEvaluated]: the host's session replay callback decided on its replay.
 */
internal data class V3SessionRecord(
    val id: String,
    val sessionJson: String,
    val duration: Long,
    val deviceUsageJson: String?,
    val srEvaluated: Boolean = true,
)
