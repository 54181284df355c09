/*
 * buildSyncBatch collects each feature controller's data for the given session ids. syncSessions
 * wraps that batch in one request and lets the request callbacks do the clean-up. The syncer keeps
 * no state between calls. On each sync it gets a network manager from the supplied function. The
 * sessions it receives from the job are the cache's batched ones, and the same cache manager
 * deletes them on success.
 */
package ai.belmetor.library.sessionV3.sync

import ai.belmetor.library.core.eventbus.V3SessionSyncResultEventBus
import ai.belmetor.library.core.plugin.PluginManager
import ai.belmetor.library.model.v3Session.IBGSessionData
import ai.belmetor.library.model.v3Session.SessionBatch
import ai.belmetor.library.model.v3Session.V3SessionRecord
import ai.belmetor.library.networkv2.INetworkManager
import ai.belmetor.library.networkv2.RequestResponse
import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.networkv2.request.RequestParameter
import ai.belmetor.library.sessionV3.cache.SessionCacheManager
import ai.belmetor.library.sessionV3.configurations.SessionCrashesConfigurations
import ai.belmetor.library.sessionV3.model.V3SessionSyncResult
import ai.belmetor.library.util.BelmetorSDKLogger

/**
 * Sends the batched sessions with the features' data of them in one request (POST /sessions, on the
 * calling thread); once the backend took them the cache and the features drop them and the features
 * hear they may sync their own data; when it did not they are kept for the next sync.
 */
internal class SessionSyncerImpl(
    private val networkManager: () -> INetworkManager,
    private val cacheManager: SessionCacheManager,
    private val configurations: SessionCrashesConfigurations,
) : SessionSyncer {

    /**
     * The ids passed to every controller are taken from these records, in the same order.
     */
    override fun buildSyncBatch(sessions: List<V3SessionRecord>): SessionBatch {
        val ids = sessions.map { it.id }
        // Each controller returns a map keyed by session id. The entries of all controllers are
        // flattened, values that are not IBGSessionData (null included) are dropped, and the rest
        // are grouped by id. So a session with data from two features gets a two-item list, and a
        // session with none has no key.
        val featuresData = PluginManager.getFeaturesSessionDataControllers()
            .flatMap { it.collectSessionsData(ids).entries }
            .mapNotNull { (id, data) -> (data as? IBGSessionData)?.let { id to it } }
            .groupBy({ it.first }, { it.second })
        return SessionBatch(sessions, featuresData)
    }

    override fun syncSessions(sessions: Iterable<V3SessionRecord>) {
        // An empty input returns before any request is built, for example when the job filtered
        // out every batched session.
        val batch = buildSyncBatch(sessions.toList()).takeIf { it.sessions.isNotEmpty() } ?: return
        // The whole batch goes as one JSON parameter named "sessions".
        val request = Request.Builder()
            .endpoint("/sessions")
            .method("POST")
            .addParameter(RequestParameter("sessions", batch.toJson()))
            .build()
        // A new network manager comes from the supplied function for each sync.
        networkManager().doRequestOnSameThread(
            1,
            request,
            object : Request.Callbacks<RequestResponse, Throwable> {
                // Deletes the cache rows first, then each feature drops its copy, then the result
                // is posted, so listeners act on ids already gone from the cache.
                override fun onSucceeded(response: RequestResponse?) {
                    cacheManager.delete(batch.ids)
                    PluginManager.getFeaturesSessionDataControllers().forEach { it.dropSessionData(batch.ids) }
                    // ReadyForSync tells the features that hold data for these ids that they may
                    // now send it.
                    V3SessionSyncResultEventBus.post(V3SessionSyncResult.ReadyForSync(batch.ids))
                    // Wall-clock milliseconds, written only on success, so a failed sync leaves
                    // the last sync time unchanged.
                    configurations.lastSyncTime = System.currentTimeMillis()
                    BelmetorSDKLogger.v(TAG, "${batch.ids.size} v3 sessions synced")
                }

                // Only logs. Nothing is deleted, so the same batched sessions are picked up again
                // on the next job run.
                override fun onFailed(error: Throwable?) {
                    BelmetorSDKLogger.e(TAG, "Syncing v3 sessions failed: ${error?.message}")
                }
            },
        )
    }

    private companion object {
        const val TAG = "BELMETOR-Core"
    }
}
