package ai.belmetor.library.networkinterception.okhttp.delegate.validate

import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.delegate.validate.BodyValidator
import ai.belmetor.library.util.hasFlag

/**
 * Passes validation on to [delegate] only while the OkHttp V2 interceptor flag is set in the
 * backend state; otherwise it returns `false to null` without consulting the delegate.
 */
internal class V2OkHttpValidator(
    private val delegate: BodyValidator,
    private val configurations: IBGNetworkInterceptionConfigurationProvider
) : BodyValidator {

    /**
     * Checks bit value 2 of the backend state. OkHttpContentEncodingValidator checks bit 4 of the
     * same state.
     */
    private fun isV2InterceptorEnabled() =
        configurations.v2OkHttpInterceptorBEState hasFlag 2
    override fun validate(
        headers: Map<String, String>,
        contentLength: Long
    ): Pair<Boolean, String?> {
        return if (isV2InterceptorEnabled()) {
            delegate.validate(headers, contentLength)
        } else {
            // The delegate is not consulted when the flag is clear.
            false to null
        }
    }
}
