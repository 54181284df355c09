package ai.belmetor.library.sessionV3.sync

import ai.belmetor.library.model.v3Session.SessionBatch
import ai.belmetor.library.model.v3Session.V3SessionRecord
import ai.belmetor.library.networkv2.INetworkManager
import ai.belmetor.library.networkv2.RequestResponse
import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.networkv2.request.RequestParameter
import ai.belmetor.library.sessionV3.cache.SessionCacheManager
import ai.belmetor.library.sessionV3.configurations.SessionCrashesConfigurations
import ai.belmetor.library.util.BelmetorSDKLogger

/**
 * Sends the batched sessions in one request (POST /sessions, on the calling thread); the cache drops
 * them once the backend took them, and keeps them for the next sync when it did not.
 */
internal class SessionSyncerImpl(
    private val networkManager: () -> INetworkManager,
    private val cacheManager: SessionCacheManager,
    private val configurations: SessionCrashesConfigurations,
) : SessionSyncer {

    override fun buildSyncBatch(sessions: List<V3SessionRecord>): SessionBatch = SessionBatch(sessions)

    override fun syncSessions(sessions: Iterable<V3SessionRecord>) {
        val batch = buildSyncBatch(sessions.toList()).takeIf { it.sessions.isNotEmpty() } ?: return
        val request = Request.Builder()
            .endpoint("/sessions")
            .method("POST")
            .addParameter(RequestParameter("sessions", batch.toJson()))
            .build()
        networkManager().doRequestOnSameThread(
            1,
            request,
            object : Request.Callbacks<RequestResponse, Throwable> {
                override fun onSucceeded(response: RequestResponse?) {
                    cacheManager.delete(batch.ids)
                    configurations.lastSyncTime = System.currentTimeMillis()
                    BelmetorSDKLogger.v(TAG, "${batch.ids.size} v3 sessions synced")
                }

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
