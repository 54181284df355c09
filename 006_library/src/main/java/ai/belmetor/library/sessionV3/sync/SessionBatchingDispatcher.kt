package ai.belmetor.library.sessionV3.sync

/** Batches the ended sessions a filter picks, then syncs them. */
internal interface SessionBatchingDispatcher {
    fun submit(batchingFilter: SessionBatchingFilter)
}
