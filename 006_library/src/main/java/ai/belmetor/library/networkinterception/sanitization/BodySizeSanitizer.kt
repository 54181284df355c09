/*
 * Caps the size of the request and response bodies on a network log builder. Each non-null body
 * whose UTF-8 byte length exceeds the configured limit is replaced whole by an omission message
 * built from that limit. Null bodies stay null, and bodies within the limit are kept unchanged.
 */
package ai.belmetor.library.networkinterception.sanitization

import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.delegate.validate.BodyOmittedMessage
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.sanitize.Sanitizer

internal class BodySizeSanitizer(
    private val configurationProvider: IBGNetworkInterceptionConfigurationProvider
) : Sanitizer<NetworkLogModel.Builder> {
    private fun truncateBody(body: String): String {
        val maxAllowedBodySize = configurationProvider.v2MaxAllowedBodySizeBytes
        // Size is counted in UTF-8 bytes, not characters. With a limit of 4, "héé" is 5 bytes and
        // is replaced, although it has 3 characters.
        return body.takeIf { it.encodeToByteArray().size <= maxAllowedBodySize }
            ?: BodyOmittedMessage.omittedMessage(maxAllowedBodySize)
    }

    override fun sanitize(item: NetworkLogModel.Builder): NetworkLogModel.Builder {
        item.requestBuilder?.apply { body = body?.let { truncateBody(it) } }
        item.responseBuilder?.apply { body = body?.let { truncateBody(it) } }

        return item
    }
}
