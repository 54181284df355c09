/*
 * Masks sensitive header values and query parameter values on a network log builder, but only
 * while auto-masking is enabled in configuration. Header names and query keys are lowercased with
 * the root locale before lookup in the injected sets, so those sets need lowercase entries to
 * match. Headers are copied to mutable maps, masked, and written back as read-only maps. The URL
 * is then rebuilt with a re-encoded query. An exception is logged, and the builder is returned
 * with whatever masking finished before it.
 */
package ai.belmetor.library.networkinterception.sanitization

import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.collections.toQueryString
import ai.belmetor.library.util.extenstions.ExtLogger
import android.net.Uri
import java.util.Locale

internal class BuilderMaskingSanitizer(
    private val autoMaskingHeaderKeys: Set<String>,
    private val autoMaskingQueryKeys: Set<String>,
    private val configurationProvider: IBGNetworkInterceptionConfigurationProvider
) : Sanitizer<NetworkLogModel.Builder> {
    private fun maskHeaders(item: NetworkLogModel.Builder) {
        val reqHeaders = item.requestBuilder?.headers?.toMutableMap()
        val resHeaders = item.responseBuilder?.headers?.toMutableMap()

        // Replacing the value of an existing key while iterating entries does not change the map's
        // structure, so the iteration continues without error.
        reqHeaders?.entries?.forEach {
            if (isHeaderKey(it.key)) reqHeaders[it.key] = "*****"
        }

        resHeaders?.entries?.forEach {
            if (isHeaderKey(it.key)) resHeaders[it.key] = "*****"
        }

        item.requestBuilder?.headers = reqHeaders?.toMap()
        item.responseBuilder?.headers = resHeaders?.toMap()
    }

    private fun maskQuery(item: NetworkLogModel.Builder) {
        item.url?.let { url ->
            ExtLogger.getQueryParams(url)?.toMutableMap()?.let { queryMap ->
                val urlBuilder = Uri.parse(url).buildUpon()

                queryMap.entries.forEach {
                    if (isQueryKey(it.key)) queryMap[it.key] = "*****"
                }

                // An empty query map leaves the URL as it was. Otherwise the whole encoded query
                // is replaced, so unmasked parameters are re-serialized too. With token in the
                // set, ?token=abc&page=2 ends up with token as ***** and page still 2.
                if (queryMap.isNotEmpty()) {
                    urlBuilder.encodedQuery(queryMap.toQueryString())
                    item.url = urlBuilder.build().toString()
                }
            }
        }
    }

    private fun isHeaderKey(key: String) = autoMaskingHeaderKeys.contains(key.lowercase(Locale.ROOT))
    private fun isQueryKey(key: String) = autoMaskingQueryKeys.contains(key.lowercase(Locale.ROOT))

    override fun sanitize(item: NetworkLogModel.Builder): NetworkLogModel.Builder {
        try {
            if (configurationProvider.isAutoMaskingEnabled()) {
                maskHeaders(item)
                maskQuery(item)
            }
        } catch (e: Throwable) {
            BelmetorSDKLogger.e("BELMETOR-Core", e.message.orEmpty(), e)
        }

        return item
    }

    companion object
}
