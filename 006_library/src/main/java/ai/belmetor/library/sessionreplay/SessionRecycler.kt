package ai.belmetor.library.sessionreplay

/** Settles the replays of the sessions that ended: kept ones go on to sync, rejected ones are deleted. */
internal fun interface SessionRecycler {
    fun recycle()
}
