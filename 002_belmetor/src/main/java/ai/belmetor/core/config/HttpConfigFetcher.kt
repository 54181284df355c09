package ai.belmetor.core.config

import ai.belmetor.core.networking.OfflineBehavior
import ai.belmetor.core.networking.HttpClient
import ai.belmetor.core.networking.HttpMethod
import ai.belmetor.core.networking.HttpRequest
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.warn

/**
 * HTTP config fetcher for the v4 features endpoint, authenticated with the
 * `application_token` query parameter. The cached ETag is sent as `If-None-Match`.
 */
internal class HttpConfigFetcher(
    private val httpClient: HttpClient,
    private val token: String,
    private val logger: ILogger,
) : ConfigFactory {

    /**
     * Request building and execute are both inside runCatching, so any throw becomes Failed.
     */
    override fun create(prev: ConfigCacheMeta?): FetchResult = runCatching {
        val builder =
            HttpRequest.HttpRequestBuilder()
                .setMethod(HttpMethod.GET)
                .setEndpoint(ENDPOINT)
                .addQueryParam("application_token", token)
        // The ETag is a header value, so CR/LF are stripped.
        prev?.etag?.let { builder.addHeader("If-None-Match", it.stripNewlines()) }
        val response = httpClient.execute(builder.build(), offlineBehavior = OfflineBehavior.FailFast)
        when {
            // Checked first, so 304 never reaches the success or failure branches.
            response.statusCode == 304 -> {
                debug(logger, LOG_TAG, TAG, "config 304 — not modified")
                FetchResult.NotModified
            }
            response.isSuccessful -> {
                debug(logger, LOG_TAG, TAG, "config 200 — changed")
                // A success without a body carries an empty array, never null.
                FetchResult.Modified(
                    rawConfig = response.body ?: ByteArray(0),
                    etag = response.getHeader("ETag"),
                )
            }
            else -> {
                warn(logger, LOG_TAG, TAG, "config fetch HTTP ${response.statusCode}")
                FetchResult.Failed
            }
        }
    }.getOrElse { t ->
        // Any throw is a soft failure; only the exception class name is logged.
        warn(logger, LOG_TAG, TAG, "config fetch failed: ${t::class.java.simpleName}")
        // Only the exception class name is logged, never its message.
        FetchResult.Failed
    }

    /**
     * Example: "abc\r\nX: y" becomes "abcX: y", so the value can't add a header line.
     */
    private fun String.stripNewlines(): String = replace("\r", "").replace("\n", "")

    private companion object {
        const val ENDPOINT = "/api/sdk/v4/features"
        const val LOG_TAG = "LCQ-Core"
        const val TAG = "config"
    }
}
