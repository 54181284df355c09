/*
 * Applies masking directly to a finished NetworkLog, where headers are held as JSON strings. The
 * headers are parsed to JSON objects, matching keys get the mask value, and the objects are
 * serialized back. The query is masked the same way as in the builder sanitizer. Unlike that
 * sanitizer, it checks no configuration flag and catches no exceptions, so the caller decides when
 * it runs and receives any failure.
 */
package ai.belmetor.library.networkinterception.sanitization

import ai.belmetor.library.model.NetworkLog
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.util.collections.toQueryString
import ai.belmetor.library.util.extenstions.ExtLogger
import android.net.Uri
import java.util.Locale

internal class NetworkLogMaskingSanitizer(
    private val autoMaskingHeaderKeys: Set<String>,
    private val autoMaskingQueryKeys: Set<String>
) : Sanitizer<NetworkLog> {
    private fun maskHeaders(networkLog: NetworkLog) {
        val reqHeaders = ExtLogger.toJsonObject(networkLog.requestHeaders)
        val resHeaders = ExtLogger.toJsonObject(networkLog.responseHeaders)

        // Calling put on an existing key while walking keys() replaces the value without adding
        // keys. When toJsonObject yields null, the header field is written back as null.
        reqHeaders?.keys()?.forEach {
            if (isHeaderKey(it)) reqHeaders.put(it, "*****")
        }

        resHeaders?.keys()?.forEach {
            if (isHeaderKey(it)) resHeaders.put(it, "*****")
        }

        networkLog.requestHeaders = reqHeaders?.toString()
        networkLog.responseHeaders = resHeaders?.toString()
    }

    private fun maskQuery(networkLog: NetworkLog) {
        networkLog.url?.let { url ->
            ExtLogger.getQueryParams(url)?.toMutableMap()?.let { queryMap ->
                val urlBuilder = Uri.parse(url).buildUpon()

                queryMap.entries.forEach {
                    if (isQueryKey(it.key)) queryMap[it.key] = "*****"
                }

                // Parameters are re-serialized only when any were found. A URL without a query
                // keeps its original string.
                if (queryMap.isNotEmpty()) {
                    urlBuilder.encodedQuery(queryMap.toQueryString())
                    networkLog.url = urlBuilder.build().toString()
                }
            }
        }
    }

    private fun isHeaderKey(key: String) = autoMaskingHeaderKeys.contains(key.lowercase(Locale.ROOT))
    private fun isQueryKey(key: String) = autoMaskingQueryKeys.contains(key.lowercase(Locale.ROOT))

    override fun sanitize(item: NetworkLog): NetworkLog {
        maskHeaders(item)
        maskQuery(item)

        return item
    }
}
