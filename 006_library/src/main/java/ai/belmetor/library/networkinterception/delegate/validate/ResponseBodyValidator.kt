/*
 * Decides whether a response body may be captured, from its declared length and lowercased header
 * keys, checked in a first-match order. Size comes before the capture flag, so an oversized body
 * reports the placeholder even when capture is off. Event streams and bodies that fail
 * encodingNotAllowed are refused without a message. Octet-stream and file downloads report an
 * unsupported binary payload, while multipart and protobuf report their own reasons. The class is
 * open so that subclasses can replace validateResponse or encodingNotAllowed, and configuration
 * values are read on every call.
 */
package ai.belmetor.library.networkinterception.delegate.validate

import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.util.lcIsContentEncoded
import ai.belmetor.library.networkinterception.util.lcIsEventStream
import ai.belmetor.library.networkinterception.util.lcIsFileDownload
import ai.belmetor.library.networkinterception.util.lcIsMultiPart
import ai.belmetor.library.networkinterception.util.lcIsOctetStream
import ai.belmetor.library.networkinterception.util.lcIsProtobuf
import ai.belmetor.library.networkinterception.util.toLowerCaseKeys

internal open class ResponseBodyValidator(
    protected val configurations: IBGNetworkInterceptionConfigurationProvider,
) : BodyValidator {

    private val maxBodySizeBytes: Long
        get() = configurations.v2MaxAllowedBodySizeBytes

    private val isBodyLogCaptureDisabled: Boolean
        get() = !configurations.shouldCaptureNetworkBodyLogs

    override fun validate(headers: Map<String, String>, contentLength: Long) =
        validateResponse(headers.toLowerCaseKeys(), contentLength)

    protected open fun validateResponse(
        lowerCaseKeyHeaders: Map<String, String>,
        contentLength: Long,
    ): Pair<Boolean, String?> {
        return when {
            // A negative contentLength never exceeds a non-negative limit, so it passes this check
            // and goes on to the header rules.
            contentLength > maxBodySizeBytes -> false to omittedMessage(maxBodySizeBytes)
            isBodyLogCaptureDisabled -> false to null
            // A stream's body is read only as it arrives, so reading it would hold the call until it ends.
            lowerCaseKeyHeaders.lcIsEventStream() -> false to null
            lowerCaseKeyHeaders.lcIsOctetStream() -> {
                false to "Binary Payload is not supported by Belmetor"
            }

            lowerCaseKeyHeaders.lcIsFileDownload() -> {
                false to "Binary Payload is not supported by Belmetor"
            }

            lowerCaseKeyHeaders.encodingNotAllowed() -> false to null
            lowerCaseKeyHeaders.lcIsMultiPart() -> {
                false to "multipart body was omitted"
            }

            lowerCaseKeyHeaders.lcIsProtobuf() -> {
                false to "Response body of type protobuf"
            }

            else -> true to null
        }
    }

    /**
     * By default this defers to lcIsContentEncoded. Because it is open, a subclass can change
     * which encodings block capture without touching the rest of the order.
     */
    protected open fun Map<String, String>.encodingNotAllowed(): Boolean =
        lcIsContentEncoded()
}
