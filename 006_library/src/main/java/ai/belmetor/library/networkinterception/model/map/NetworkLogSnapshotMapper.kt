/*
 * Reads the request and response builders of a NetworkLogModel.Builder and flattens their current
 * values into one NetworkLogSnapshot. A missing builder leaves its fields null, and a missing
 * response code becomes 0. The client id is turned into a log source code through
 * LogSourceResolver, the same way the JSON mapper does.
 */
package ai.belmetor.library.networkinterception.model.map

import ai.belmetor.library.logging.listeners.networklogs.NetworkLogSnapshot
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkinterception.model.NetworkLogModel

/**
 * 빌더에 쌓인 요청과 응답 상태를 [NetworkLogSnapshot] 으로 복사합니다.
 * 헤더 맵은 새로 복사되므로 이후 빌더가 바뀌어도 스냅샷에는 영향이 없습니다.
 */
class NetworkLogSnapshotMapper : Mapper<NetworkLogModel.Builder, NetworkLogSnapshot> {
    override fun map(from: NetworkLogModel.Builder): NetworkLogSnapshot {
        val requestBuilder = from.requestBuilder
        val responseBuilder = from.responseBuilder
        return NetworkLogSnapshot(
            url = from.url,
            requestHeaders = requestBuilder?.getHeaders()?.copyHeaders(),
            requestBody = requestBuilder?.getBody(),
            responseHeaders = responseBuilder?.getHeaders()?.copyHeaders(),
            responseBody = responseBuilder?.getBody(),
            responseCode = responseBuilder?.getResponseCode() ?: 0,
            logSource = LogSourceResolver.resolve(from.clientId),
        )
    }

    private fun Map<String, String>.copyHeaders(): Map<String, String> = HashMap(this)
}
