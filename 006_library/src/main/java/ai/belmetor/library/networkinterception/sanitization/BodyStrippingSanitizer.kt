/*
 * Reads the body-capture flag from configuration on every call and, when it is off, nulls both
 * bodies on the same builder it returns. Any exception while reading the flag is logged, and the
 * builder passes through with its bodies intact.
 */
package ai.belmetor.library.networkinterception.sanitization

import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.util.BelmetorSDKLogger

/**
 * Removes the request and response bodies when capturing network bodies is disabled.
 */
internal class BodyStrippingSanitizer(
    private val configurationProvider: IBGNetworkInterceptionConfigurationProvider
) : Sanitizer<NetworkLogModel.Builder> {
    private fun stripBodies(
        item: NetworkLogModel.Builder
    ): NetworkLogModel.Builder = item.apply {
        requestBuilder?.body = null
        responseBuilder?.body = null
    }

    override fun sanitize(item: NetworkLogModel.Builder): NetworkLogModel.Builder {
        try {
            val shouldCaptureNetworkBody = configurationProvider.shouldCaptureNetworkBodyLogs
            // When both bodies are already null, nothing is stripped, and the untouched builder is
            // returned below.
            if (!shouldCaptureNetworkBody && (item.requestBuilder?.body != null || item.responseBuilder?.body != null)) {
                return stripBodies(item)
            }
        } catch (e: Throwable) {
            BelmetorSDKLogger.e("BELMETOR-Core", e.message.orEmpty(), e)
        }

        return item
    }
}
