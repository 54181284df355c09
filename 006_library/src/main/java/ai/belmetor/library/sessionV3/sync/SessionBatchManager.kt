package ai.belmetor.library.sessionV3.sync

import ai.belmetor.library.sessionV3.cache.SessionCacheManager

/** Marks the ended sessions a filter picks as batched, ready for the sync job. */
internal interface SessionBatchManager {
    fun submit(batchingFilter: SessionBatchingFilter)
}

internal class SessionBatchManagerImpl(private val cacheManager: SessionCacheManager) : SessionBatchManager {
    override fun submit(batchingFilter: SessionBatchingFilter) {
        cacheManager.queryReadySessionIds()
            .takeIf { it.isNotEmpty() }
            ?.let { batchingFilter(it) }
            ?.let(cacheManager::markBatched)
    }
}
