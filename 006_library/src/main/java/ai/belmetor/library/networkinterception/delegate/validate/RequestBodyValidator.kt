/*
 * Decides whether a request body may be captured, from its declared length and headers. The header
 * keys are lowercased once, then checked in a fixed order where the first match wins. Protobuf,
 * octet-stream and multipart bodies are refused with a reason, and anything else passes. The limit
 * and capture flag are read from the configuration on every call, so changes apply to the next
 * validation.
 */
package ai.belmetor.library.networkinterception.delegate.validate

import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.util.lcIsMultiPart
import ai.belmetor.library.networkinterception.util.lcIsOctetStream
import ai.belmetor.library.networkinterception.util.lcIsProtobuf
import ai.belmetor.library.networkinterception.util.toLowerCaseKeys

internal class RequestBodyValidator(
    private val configurations: IBGNetworkInterceptionConfigurationProvider,
) : BodyValidator {

    private val maxBodySizeBytes: Long
        get() = configurations.v2MaxAllowedBodySizeBytes

    private val isBodyLogCaptureDisabled: Boolean
        get() = !configurations.shouldCaptureNetworkBodyLogs

    override fun validate(headers: Map<String, String>, contentLength: Long) =
        validateRequest(headers.toLowerCaseKeys(), contentLength)

    private fun validateRequest(
        lowerCaseKeyHeaders: Map<String, String>,
        contentLength: Long,
    ): Pair<Boolean, String?> {
        return when {
            // Size is tested before the capture flag, so an oversized body reports the placeholder
            // even when capture is disabled.
            contentLength > maxBodySizeBytes -> false to omittedMessage(maxBodySizeBytes)
            isBodyLogCaptureDisabled -> false to null
            lowerCaseKeyHeaders.lcIsProtobuf() -> {
                false to "Request body of type protobuf"
            }

            lowerCaseKeyHeaders.lcIsOctetStream() -> {
                false to "Binary Payload is not supported by Belmetor"
            }

            lowerCaseKeyHeaders.lcIsMultiPart() -> {
                false to "multipart body was omitted"
            }

            else -> true to null
        }
    }
}
