/*
 * Builds a NetworkLogSnapshot from an unfinished NetworkLogModel.Builder, reading its request and
 * response builders directly without calling build(). Header maps are copied into new HashMaps, so
 * the snapshot does not share those map objects with the builders. Bodies are passed along as the
 * same String references.
 */
package ai.belmetor.library.networkinterception.model.map

import ai.belmetor.library.logging.listeners.networklogs.NetworkLogSnapshot
import ai.belmetor.library.logging.listeners.networklogs.stampCanceled
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import java.util.HashMap

/**
 * Projects a [NetworkLogModel.Builder] into a [NetworkLogSnapshot].
 *
 * Header maps are shallow-copied; request/response body `String`s share references.
 */
internal class NetworkLogSnapshotMapper : Mapper<NetworkLogModel.Builder, NetworkLogSnapshot> {

    private fun copyHeaders(headers: Map<String, String>): Map<String, String> {
        val copy = HashMap<String, String>()
        // Callers reach this only through let, so absent headers stay null in the snapshot rather
        // than becoming empty maps.
        headers.forEach { (key, value) -> copy[key] = value }
        return copy
    }

    override fun map(from: NetworkLogModel.Builder): NetworkLogSnapshot {
        val request = from.requestBuilder
        val response = from.responseBuilder

        return NetworkLogSnapshot(
            url = from.url,
            requestHeaders = request?.getHeaders()?.let(::copyHeaders),
            requestBody = request?.getBody(),
            responseHeaders = response?.getHeaders()?.let(::copyHeaders),
            responseBody = response?.getBody(),
            responseCode = response?.getResponseCode() ?: 0,
            clientId = LogSourceResolver.resolve(from.clientId),
        ).stampCanceled(canceled = response?.isCanceled() == true)
    }
}
