/*
 * Forwards validation to the wrapped BodyValidator only while the configuration's
 * v2UrlConnectionInterceptorBEState passes hasFlag(2). Otherwise it returns Pair(false, null)
 * without calling the delegate.
 */
package ai.belmetor.library.networkinterception.urlconnection.delegate.validate

import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.delegate.validate.BodyValidator
import ai.belmetor.library.util.hasFlag

internal class Flag2GatedValidator(
    private val delegate: BodyValidator,
    private val configurations: IBGNetworkInterceptionConfigurationProvider,
) : BodyValidator {

    /**
     * This is re-read on each access, so a configuration change applies from the next validate
     * call.
     */
    private val isEnabled: Boolean
        get() = configurations.v2UrlConnectionInterceptorBEState.hasFlag(2)

    override fun validate(headers: Map<String, String>, contentLength: Long): Pair<Boolean, String?> {
        return (if (isEnabled) delegate else null)?.validate(headers, contentLength)
            ?: Pair(false, null)
    }
}
