/*
 * Wraps a network log as a session log. The JSON is built by the given mapper only on first access
 * and then reused. The timestamp and type are fixed at construction.
 */
package ai.belmetor.library.sessionreplay.networkLog

import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.sessionreplay.model.SessionLog

import org.json.JSONObject

internal class NetworkLogSrModel(
    networkLogModel: NetworkLogModel,
    mapper: Mapper<NetworkLogModel, JSONObject?>,
) : SessionLog {

    private val jsonRep: JSONObject by lazy {
        mapper.map(networkLogModel) as JSONObject
    }

    override val srJsonRep: JSONObject
        get() = jsonRep

    override val timestamp: Long = networkLogModel.startTimestampMs
    override val logType: String = "NETWORK_LOG"
}
