package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.internal.filestore.SpansSelector
import ai.belmetor.library.sessionV3.cache.SessionCacheManager

/** Drops the stored analytics of sessions the v3 session cache no longer keeps: they will never be sent. */
internal class AnalyticsEventSink(
    private val cacheManager: SessionCacheManager,
    private val dataStore: AnalyticsDataStore,
) {
    fun dropOrphans(currentSessionId: String) {
        val kept = cacheManager.queryAllIds().toSet() + currentSessionId
        dataStore.delete(SpansSelector { span -> span.directories.filter { it.name !in kept } })
    }
}
