/*
 * Serves monitoring session records to the session-data provider interface. Collecting retrieves
 * the stored records that match the given session ids, drops nulls, and maps each record to a JSON
 * payload keyed by its session id. Dropping deletes the records that match the same id filter.
 */
package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.internal.filestore.SessionIdsFilter
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.model.v3Session.IBGSessionData
import ai.belmetor.library.sessionV3.providers.FeatureSessionDataController
import ai.belmetor.library.util.extenstions.logVWithThreadName
import org.json.JSONObject

internal class SessionDataControllerImpl(
    private val dataStore: DataStore,
    private val dataMapper: Mapper<SessionRecord, JSONObject>,
) : FeatureSessionDataController {
    override fun collectSessionsData(sessionsIds: List<String>): Map<String, IBGSessionData> {
        logVWithThreadName("[Monitoring] Collecting session data for sessions $sessionsIds", "BELMETOR-SR")
        // If two records share a session id, associate keeps the pair built from the last one.
        return dataStore.retrieve(
            SessionDataQuery(),
            SessionIdsFilter(sessionsIds),
        ).get().filterNotNull()
            .associate { it.sessionId to IBGSessionData("sra", dataMapper.map(it)) }
    }

    override fun dropSessionData(sessionsIds: List<String>) {
        logVWithThreadName("[Monitoring] Dropping session data for sessions $sessionsIds", "BELMETOR-SR")
        dataStore.drop(SessionIdsFilter(sessionsIds))
    }
}
