package ai.belmetor.library.sessionV3.sync

import ai.belmetor.library.InstabugNetworkJob
import ai.belmetor.library.sessionV3.cache.SessionCacheManager
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator

/**
 * Syncs the batched v3 sessions, one run at a time. While session replay runs, a session whose
 * replay the host's sync callback has not decided on yet waits: its replay follows the session's sync.
 */
internal class V3SessionSyncJob(
    private val cacheManager: SessionCacheManager,
    private val syncer: SessionSyncer,
) : InstabugNetworkJob() {
    override fun start() = enqueueJob("V3_SESSIONS") {
        val replayRuns = SessionReplayServiceLocator.replayConfigurationsProvider.isSrEnabled
        syncer.syncSessions(cacheManager.queryBatchedSessions().filter { it.srEvaluated || !replayRuns })
    }
}
