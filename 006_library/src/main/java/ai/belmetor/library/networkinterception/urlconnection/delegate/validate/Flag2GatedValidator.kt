package ai.belmetor.library.networkinterception.urlconnection.delegate.validate

import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.delegate.validate.PayloadValidator
import ai.belmetor.library.util.hasFlag

internal class Flag2GatedValidator(
    private val delegate: PayloadValidator,
    private val configurations: IBGNetworkInterceptionConfigurationProvider,
) : PayloadValidator {

    /**
     * Read on every call, so a change in the backend state applies without building a new
     * validator.
     */
    private val isEnabled: Boolean
        get() = configurations.v2UrlConnectionInterceptorBEState.hasFlag(2)

    override fun checkHeaders(headers: Map<String, String>, contentLength: Long): Pair<Boolean, Nothing?> {
        // When hasFlag(2) is false the delegate is never called and the result is (false, null).
        return (if (isEnabled) delegate else null)?.checkHeaders(headers, contentLength)
            ?: Pair(false, null)
    }
}
