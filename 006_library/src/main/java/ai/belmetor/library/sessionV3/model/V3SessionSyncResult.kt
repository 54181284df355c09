package ai.belmetor.library.sessionV3.model

/** What became of v3 sessions at sync: the features holding data of those sessions act on it. */
internal sealed class V3SessionSyncResult(private val ids: List<String>) {
    /** The backend took these sessions: their feature data may follow. */
    class ReadyForSync(ids: List<String>) : V3SessionSyncResult(ids)

    /** These sessions will never be synced: their feature data is to be dropped. */
    class OfflineSessions(ids: List<String>) : V3SessionSyncResult(ids)

    fun sessionIds(): List<String> = ids
}
