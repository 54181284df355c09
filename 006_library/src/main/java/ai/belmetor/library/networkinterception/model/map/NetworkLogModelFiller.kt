/*
 * Copies a NetworkLogSnapshot into a NetworkLogModel.Builder and first records whether the
 * snapshot differs from what the builder already holds. The comparison must read the builder
 * before any setter runs. Request and response sub-builders are created on demand and attached to
 * the parent builder, so later fills reuse them.
 */
package ai.belmetor.library.networkinterception.model.map

import ai.belmetor.library.fill.Filler
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogSnapshot
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel

class NetworkLogModelFiller : Filler<NetworkLogModel.Builder, NetworkLogSnapshot> {

    private fun NetworkLogModel.Builder.getOrCreateRequestBuilder(): NetworkLogRequestModel.Builder {
        return requestBuilder ?: NetworkLogRequestModel.Builder().also { setRequestBuilder(it) }
    }

    private fun NetworkLogModel.Builder.getOrCreateResponseBuilder(): NetworkLogResponseModel.Builder {
        return responseBuilder ?: NetworkLogResponseModel.Builder().also { setResponseBuilder(it) }
    }

    /**
     * Null or empty maps both become null, so an empty snapshot map equals an unset builder
     * header. Each value goes through toString, so a null value becomes "null".
     */
    private fun stringifyHeaders(map: Map<String, Any?>?): Map<String, String>? =
        map?.takeIf { it.isNotEmpty() }?.mapValues { it.value.toString() }

    private fun NetworkLogModel.Builder.isModifiedComparedTo(from: NetworkLogSnapshot): Boolean {
        // A missing response builder counts as code 0, so a snapshot with responseCode 0 on a
        // fresh builder is not flagged for that field.
        return from.url != this.url ||
            stringifyHeaders(from.requestHeaders) != this.requestBuilder?.headers ||
            from.requestBody != this.requestBuilder?.body ||
            stringifyHeaders(from.responseHeaders) != this.responseBuilder?.headers ||
            from.responseBody != this.responseBuilder?.body ||
            from.responseCode != (this.responseBuilder?.getResponseCode() ?: 0)
    }

    override fun NetworkLogModel.Builder.fill(from: NetworkLogSnapshot) {
        // If this ran after the setters, the builder would be compared with its own new values and
        // always yield false.
        setUserModified(isModifiedComparedTo(from))

        // A null url keeps the old url, though the comparison above still counts that as a change.
        from.url?.let { setUrl(it) }

        getOrCreateRequestBuilder().apply {
            setHeaders(stringifyHeaders(from.requestHeaders))
            setBody(from.requestBody)
        }
        getOrCreateResponseBuilder().apply {
            setHeaders(stringifyHeaders(from.responseHeaders))
            setBody(from.responseBody)
            setResponseCode(from.responseCode)
        }
    }
}
