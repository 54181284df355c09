package ai.belmetor.library.sessionV3.sync

import ai.belmetor.library.InstabugNetworkJob
import ai.belmetor.library.sessionV3.cache.SessionCacheManager

/** Syncs the batched v3 sessions, one run at a time. */
internal class V3SessionSyncJob(
    private val cacheManager: SessionCacheManager,
    private val syncer: SessionSyncer,
) : InstabugNetworkJob() {
    override fun start() = enqueueJob("V3_SESSIONS") {
        syncer.syncSessions(cacheManager.queryBatchedSessions())
    }
}
