/*
 * Reads stored replay analytics for a list of session ids, merged per session by
 * SRAnalyticsAggregator and mapped to JSON under a fixed key, and deletes those records on
 * request.
 */
package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.internal.filestore.NamedSpansSelector
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.model.v3Session.IBGSessionData
import ai.belmetor.library.sessionV3.providers.FeatureSessionDataController
import ai.belmetor.library.util.extenstions.logDebug
import org.json.JSONObject

internal class DataStoreSessionDataController(
    private val dataStore: AnalyticsDataStore,
    private val dataMapper: Mapper<SRAnalytics, JSONObject>,
) : FeatureSessionDataController<IBGSessionData> {
    override fun collectSessionsData(sessionsIds: List<String>): Map<String, IBGSessionData> {
        "[Monitoring] Collecting session data for sessions $sessionsIds".logDebug("BELMETOR-SR")

        // Null results are dropped, so ids with no stored data are missing from the map; if two
        // items share a sessionId, associate keeps the later one.
        return dataStore
            .retrieve(::SRAnalyticsAggregator, NamedSpansSelector(sessionsIds))
            .get()
            .filterNotNull()
            .associate { item ->
                item.sessionId to
                    IBGSessionData(
                        SESSION_REPLAY_KEY,
                        dataMapper.map(item),
                    )
            }
    }

    override fun dropSessionData(sessionsIds: List<String>) {
        "[Monitoring] Dropping session data for sessions $sessionsIds".logDebug("BELMETOR-SR")
        dataStore.delete(NamedSpansSelector(sessionsIds))
    }

    companion object {
        /**
         * Key that labels the mapped JSON in each session's data.
         */
        private const val SESSION_REPLAY_KEY = "sra"
    }
}
