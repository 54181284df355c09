/*
 * Forwards validation to the wrapped CapturingValidator only while the v2 URL connection
 * interceptor state is at least 2; below that it returns Pair(false, null) without calling the
 * delegate.
 */
package ai.belmetor.library.networkinterception.urlconnection.delegate.validate

import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.delegate.validate.CapturingValidator
import ai.belmetor.library.util.isStateOrHigher

internal class StateTwoGateValidator(
    private val delegate: CapturingValidator,
    private val configurations: IBGNetworkInterceptionConfigurationProvider
) : CapturingValidator {

    private fun isEnabled(): Boolean {
        return configurations
            .v2UrlConnectionInterceptorBEState
            .isStateOrHigher(2)
    }

    override fun validate(headers: Map<String, String>, contentLength: Long, url: String?): Pair<Boolean, Any?> {
        // The state is read again on every call, and when it is too low takeIf yields null, so the
        // elvis supplies the rejection pair.
        return delegate.takeIf { isEnabled() }?.validate(headers, contentLength, url) ?: Pair(false, null)
    }
}
