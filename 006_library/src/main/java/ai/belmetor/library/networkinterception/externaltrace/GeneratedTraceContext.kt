package ai.belmetor.library.networkinterception.externaltrace

/** A generated W3C `traceparent` with the random id and epoch seconds it was made of. */
internal data class GeneratedTraceContext(
    val pid: Long,
    val timestamp: Long,
    val fullyGeneratedId: String,
)
