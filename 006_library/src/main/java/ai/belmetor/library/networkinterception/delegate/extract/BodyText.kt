/*
 * Turns a finished capture into its logged text: the size-limit placeholder, the collected bytes,
 * or null when the body was skipped.
 */
package ai.belmetor.library.networkinterception.delegate.extract

import ai.belmetor.library.networkinterception.delegate.validate.omittedMessage

internal fun BodyCaptureStream.generateBodyText(): String? {
    return when {
        isLimitReached() -> omittedMessage(getMaxAllowedSizeBytes())

        shouldCollect() -> toString()

        else -> null
    }
}
