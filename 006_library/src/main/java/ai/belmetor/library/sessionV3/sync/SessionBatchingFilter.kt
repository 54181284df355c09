package ai.belmetor.library.sessionV3.sync

/** Picks, from the ids of the ended sessions, those to batch now. */
internal fun interface SessionBatchingFilter {
    operator fun invoke(sessionIds: List<String>): List<String>
}
