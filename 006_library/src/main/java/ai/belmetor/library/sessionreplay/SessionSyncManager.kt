/*
 * Goes through cached sessions not yet evaluated for session replay and lets the sync listener
 * accept or reject each finished one. recycle pairs sessions with replay metadata by id, skips the
 * current session and marks sessions without metadata as evaluated. For sessions whose metadata
 * status is not RUNNING, it builds SessionMetadata and asks the listener. A rejected session has
 * its files and metadata deleted, its replay disabled and an analytics record stored. Each offered
 * session is then marked evaluated, and the network job is started at the end whether or not any
 * session was handled.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.InstabugNetworkJob
import ai.belmetor.library.SessionSyncListener
import ai.belmetor.library.core.plugin.PluginManager
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.model.v3Session.V3SessionRecord
import ai.belmetor.library.sessionV3.cache.SessionCacheManager
import ai.belmetor.library.sessionV3.manager.V3SessionManager
import ai.belmetor.library.sessionV3.providers.FeatureSessionDataController
import ai.belmetor.library.sessionreplay.model.SRData
import ai.belmetor.library.sessionreplay.model.SessionMetadata
import ai.belmetor.library.sessionreplay.monitoring.AnalyticsDataStore
import ai.belmetor.library.sessionreplay.monitoring.SRAnalytics
import ai.belmetor.library.util.extenstions.ExtLogger
import ai.belmetor.library.util.threading.PoolProvider
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

internal class SessionSyncManager(
    private val cacheManager: SessionCacheManager,
    private val syncListener: SessionSyncListener,
    private val metadataHandler: SessionMetadataHandler,
    private val filesDirectory: SessionReplayRootDirectory,
    private val deleteSessionOperationGetter: (String) -> FileOperation<File, *>,
    private val analyticsDataStore: AnalyticsDataStore,
    private val v3NetworkJob: InstabugNetworkJob
) : SessionRecycler {

    override fun recycle() {
        metadataHandler.getAll().associateBy {
            it.uuid
        }.let { metadata ->
            cacheManager.querySessionsBySrEvaluated(false)
                .let {
                    // the currently running session is left out
                    it.filter { session ->
                        session.id != V3SessionManager.currentSession()?.id
                    }
                }.let { sessions ->
                    sessions
                        .markUnmatchedSessionsEvaluated(metadata)
                        .filter {
                            // A RUNNING session stays unevaluated, so a later recycle call picks
                            // it up again; sessions without metadata give null here and are
                            // dropped.
                            metadata[it.id]?.isNotRunning == true
                        }.forEach {
                            it.toMetadata()
                                .syncOrReject(it.id)
                            // This is marked whether the listener accepted or rejected, so a
                            // session is not offered twice.
                            cacheManager.updateSrEvaluated(it.id, true)
                        }
                }
        }
        v3NetworkJob.start()
    }

    /**
     * Returns the whole list unchanged; sessions without metadata are only flagged here and are
     * filtered out by the caller's RUNNING check.
     */
    private fun List<V3SessionRecord>.markUnmatchedSessionsEvaluated(metadata: Map<String, SRSessionMetadata>): List<V3SessionRecord> {
        filter {
            metadata[it.id] == null
        }.forEach {
            cacheManager.updateSrEvaluated(it.id, true)
        }
        return this
    }

    private val SRSessionMetadata?.isNotRunning: Boolean
        get() = this == null || status != "RUNNING"

    private fun SessionMetadata.syncOrReject(sessionId: String) =
        if (!syncSession()) reject(sessionId) else Unit

    private fun SessionMetadata.syncSession(): Boolean =
        syncListener.onSessionReadyToSync(this)

    private fun reject(sessionId: String) {
        ExtLogger.log(
            "the Session Replay with ID $sessionId is rejected by the user callback",
            "BELMETOR-SR",
            false
        )
        sessionId.let {
            filesDirectory.runOperation(deleteSessionOperationGetter(it))
        }.also {
            metadataHandler.deleteSession(sessionId)
        }
        cacheManager.disableSessionsSR(sessionId)
        analyticsDataStore.store(
            SRAnalytics(
                sessionId,
                isSDKSampled = true
            )
        )
    }

    private fun V3SessionRecord.toMetadata(): SessionMetadata {
        // A missing device usage JSON counts as insufficient usage.
        val hasSufficientDeviceUsage = deviceUsageJson?.let(::JSONObject)
            ?.hasSufficientDeviceUsage() ?: false

        val session = JSONObject(sessionJson)
        return SessionMetadata.Builder(
            session.optString("device"),
            session.optString("os"),
            session.optString("app_version"),
            duration.microsToSeconds(),
            hasSufficientDeviceUsage
        ).apply {
            // Every controller's collection is submitted to the IO pool before any result is
            // awaited, so they run in parallel. get blocks with no timeout, a null Future is
            // dropped and a null SRData is skipped.
            PluginManager.getFeaturesSessionDataControllers().mapNotNull { dataController ->
                collectSessionReplayDataAsync(dataController)
            }.map {
                it.get()
            }.forEach {
                it?.customize(this)
            }
        }.build()
    }

    private fun JSONObject.hasSufficientDeviceUsage(): Boolean {
        // Example: dmus 3,000,000 µs and kdmus 3,500,000 µs give 3 s and 3 s, which passes. A
        // kdmus of 2,999,999 truncates to 2 s and fails, and a dmus under 1,000,000 truncates to 0
        // and fails.
        val usUsage = optLong("dmus", 0L).microsToSeconds()
        return usUsage > 0 && optLong("kdmus", 0L).microsToSeconds() > 2
    }

    private fun V3SessionRecord.collectSessionReplayDataAsync(dataController: FeatureSessionDataController<*>): Future<SRData?>? {
        return PoolProvider.submitIOTask { dataController.collectSessionReplayData(id) }
    }

    private fun Long.microsToSeconds() = TimeUnit.MICROSECONDS.toSeconds(this)
}
