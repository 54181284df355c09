package ai.belmetor.library.sessionV3.cache

import ai.belmetor.library.model.v3Session.V3SessionRecord

/** The v3 sessions kept until they are synced. */
internal interface SessionCacheManager {
    /** Keeps a session that just started. */
    fun insert(id: String, sessionJson: String)

    /** Marks the sessions still running in the cache (a former process's, which never ended) ended, so they can be batched. */
    fun finishAbandoned()

    /** Marks a session ended, with its duration (µs), so it can be batched. */
    fun finish(id: String, duration: Long)

    fun getRatingData(id: String): String?

    fun setRatingData(id: String, ratingDataJson: String?)

    /** The rating data of the cached sessions that have some. */
    fun querySessionsStoreRatingData(): List<String>

    /** The ids of the ended sessions not yet batched. */
    fun queryReadySessionIds(): List<String>

    fun markBatched(ids: List<String>)

    fun queryBatchedSessions(): List<V3SessionRecord>

    fun delete(ids: List<String>)

    fun queryAllIds(): List<String>

    /** The sessions whose replay the host's sync callback has ([evaluated]) or has not yet decided. */
    fun querySessionsBySrEvaluated(evaluated: Boolean): List<V3SessionRecord>

    fun updateSrEvaluated(id: String, evaluated: Boolean)

    /** The session keeps no replay. */
    fun disableSessionsSR(id: String)
}
