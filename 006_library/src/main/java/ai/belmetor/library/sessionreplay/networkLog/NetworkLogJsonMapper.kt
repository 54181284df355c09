/*
 * Builds the parent mapper's JSON for a network log, then adds a fixed log_type and a timestamp
 * taken from the request's start time.
 */
package ai.belmetor.library.sessionreplay.networkLog

import ai.belmetor.library.networkinterception.model.NetworkLogModel

import org.json.JSONObject

internal class NetworkLogJsonMapper : ai.belmetor.library.networkinterception.model.map.NetworkLogJsonMapper() {

    override fun toJson(from: NetworkLogModel): JSONObject = super.toJson(from).apply {
        // Add SR specific fields
        put("log_type", "NETWORK_LOG")
        put("timestamp", from.startTimestampMs)
    }
}
