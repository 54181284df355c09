/*
 * Filters the sanitizer chain over nullable logs, where a null result means the log is dropped. A
 * failure is passed to the core error reporter and the logger, using a message built from a null
 * invocation message.
 */
package ai.belmetor.library.networkinterception.sanitization

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage

/**
 * Drops network logs captured by clients 3 and 6; on failure the error is reported and no log is returned.
 */
internal class ClientIdFilterSanitizer : Sanitizer<NetworkLogModel?> {
    override fun sanitize(item: NetworkLogModel?): NetworkLogModel? =
        try {
            // For a null item, item?.clientId is null, so neither comparison holds and the null
            // item is returned unchanged.
            if (item?.clientId == 3 || item?.clientId == 6) null
            else item
        } catch (e: Throwable) {
            null.also {
                val invocationMessage: String? = null
                val errorMessage = invocationMessage.constructErrorMessage(e)
                InstabugCore.reportError(
                    e,
                    errorMessage
                )
                BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, e)
            }
        }
}
