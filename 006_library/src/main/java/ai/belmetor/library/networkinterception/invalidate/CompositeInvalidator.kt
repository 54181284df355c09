/*
 * Chains several header invalidators into one. Each invalidator is fed the headers returned by the
 * previous one, and all of them share the same log builder.
 */
package ai.belmetor.library.networkinterception.invalidate

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage

internal class CompositeInvalidator(private val invalidators: List<Invalidator>) : Invalidator {

    // Runs the invalidators in order; on any failure the error is reported and the original headers are returned.
    override fun invalidate(
        headers: Map<String, String>?,
        networkLogBuilder: NetworkLogModel.Builder
    ): Map<String, String>? {
        return runCatching {
            // With an empty list, the fold returns the input headers unchanged.
            invalidators.fold(headers) { acc, invalidator ->
                invalidator.invalidate(acc, networkLogBuilder)
            }
        }.getOrElse { throwable ->
            val errorMessage = constructErrorMessage(null, throwable)
            InstabugCore.reportError(throwable, errorMessage)
            BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, throwable)
            // Partial results from earlier invalidators are dropped, but changes they already made
            // to networkLogBuilder stay in place.
            return@getOrElse headers
        }
    }
}
