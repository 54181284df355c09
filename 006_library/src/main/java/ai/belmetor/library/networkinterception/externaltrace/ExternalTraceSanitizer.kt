package ai.belmetor.library.networkinterception.externaltrace

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogW3CExternalTraceIdInfo
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage

/**
 * Fixes up a builder's injectable headers, only while W3C external trace ids are enabled; the
 * builder is always returned.
 */
internal class ExternalTraceSanitizer(
    private val configurations: IBGNetworkInterceptionConfigurationProvider,
    private val injectableHeaderFactory: ParameterizedFactory<Map<String, String>?,
            NetworkLogW3CExternalTraceIdInfo?>
) :
    Sanitizer<NetworkLogModel.Builder> {
    private fun NetworkLogModel.Builder.sanitizeInjectableHeaders(): NetworkLogModel.Builder {
        fun NetworkLogModel.Builder.shouldSanitize(): Boolean {
            // if no injectable headers -> no sanitization is required, no need to break anything!
            if (injectableHeaders == null) return false
            // Both the generated id and the request's traceparent must exist before they can be
            // compared.
            if (injectableHeaders?.fullyGeneratedId == null || getTraceParentHeader() == null)
                return false
            // sanitize only if the request's traceparent header differs from the fully generated
            // id, to avoid a mismatch between them
            return getTraceParentHeader() != null &&
                    injectableHeaders?.fullyGeneratedId != getTraceParentHeader()
        }

        fun NetworkLogModel.Builder.regenerateHeaderInformation() {
            if (!shouldSanitize()) return
            // regenerate the injectable headers info from the request headers
            injectableHeaders = injectableHeaderFactory.create(requestBuilder?.headers)
        }
        // injectable headers are dropped when missing or when the request failed on the client side
        if (injectableHeaders == null || responseBuilder?.clientSideThrowable != null)
            // Once cleared, shouldSanitize sees null, so the regeneration below does nothing.
            injectableHeaders = null
        // Rebuilds the info from the request headers only when the kept generated id no longer
        // matches the request's traceparent.
        regenerateHeaderInformation()
        return this
    }

    private fun NetworkLogModel.Builder.getTraceParentHeader() =
        requestBuilder?.headers?.get("traceparent")

    override fun sanitize(item: NetworkLogModel.Builder): NetworkLogModel.Builder {
        // An exception is reported and logged, never thrown; injectableHeaders may already have
        // been cleared when it happens.
        runCatching {
            if (configurations.isW3CNetworkExternalTraceIdEnabled())
                item.sanitizeInjectableHeaders()
        }
            .onFailure { throwable ->
                val errorMessage: String? = null
                val error = errorMessage.constructErrorMessage(throwable)
                InstabugCore.reportError(throwable, error)
                BelmetorSDKLogger.e(
                    "BELMETOR-Core",
                    error,
                    throwable
                )
            }
        return item
    }
}
