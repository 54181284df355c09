package ai.belmetor.library.networkinterception.okhttp.delegate.validate

import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.delegate.validate.ResponseBodyValidator
import ai.belmetor.library.networkinterception.util.lcIsContentEncoded
import ai.belmetor.library.networkinterception.util.lcIsGZipped
import ai.belmetor.library.util.hasFlag

/**
 * Runs the body validation only while the content-encoding flag is set in the OkHttp V2 backend
 * state; otherwise it returns `false to null`. Any content encoding other than gzip is not allowed.
 */
internal class OkHttpContentEncodingValidator(
    configurations: IBGNetworkInterceptionConfigurationProvider
) : ResponseBodyValidator(configurations) {

    /**
     * Checks bit value 4, independently of bit 2 checked by V2OkHttpValidator. Either bit can be
     * set without the other.
     */
    private fun isEncodingValidationEnabled() =
        configurations.v2OkHttpInterceptorBEState hasFlag 4

    override fun validate(
        headers: Map<String, String>,
        contentLength: Long
    ): Pair<Boolean, String?> {
        // When the flag is clear, none of the base class checks run.
        return if (isEncodingValidationEnabled()) {
            super.validate(headers, contentLength)
        } else {
            false to null
        }
    }

    /**
     * Bodies with no content encoding, or with gzip, are allowed. Any other encoding is rejected.
     */
    override fun Map<String, String>.encodingNotAllowed(): Boolean {
        return lcIsContentEncoded() && !lcIsGZipped()
    }
}
