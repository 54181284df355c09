/*
 * Filters session IDs by cached store-rating data: if any cached record carries automatic or
 * redirected custom rate data, every given ID passes, otherwise none do, and any failure yields an
 * empty list.
 */
package ai.belmetor.library.sessionV3.sync

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.sessionV3.cache.SessionCacheManager
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class RateDetectionSessionFilter(
    private val cacheManager: SessionCacheManager
) : SessionBatchingFilter {

    /**
     * The decision looks at all cached records, not per session, so the input list is kept whole
     * or dropped.
     */
    override fun invoke(sessionIds: List<String>): List<String> = runCatching {
        val sessionsStoreRatingData = cacheManager.querySessionsStoreRatingData()
            .takeIf { it.isNotEmpty() }
            ?: return@runCatching emptyList()

        // A record counts when it has a "dmus" key or "csr" equal to 1; for example, {"csr":0}
        // alone gives false.
        val result = sessionsStoreRatingData
            .map { JSONObject(it) }
            .map { it.hasAutomaticRate() || it.hasRedirectedCustomRate() }
            .any { hasRateData -> hasRateData }

        if (result) {
            return@runCatching sessionIds
        } else {
            return@runCatching emptyList()
        }
    }.getOrElse { error ->
        val errorMessage =
            "Something went wrong while filtering sessions with rate detection data".constructErrorMessage(error)

        // Failures such as a rating string that JSONObject cannot parse are reported and logged,
        // then nothing is batched.
        InstabugCore.reportError(error, errorMessage)
        BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, error)

        return@getOrElse emptyList()
    }

    /**
     * Checks if the session includes automatic rate trigger data, identified by the "dmus" key.
     */
    private fun JSONObject.hasAutomaticRate(): Boolean = this.has("dmus")

    /**
     * Checks if the session stores custom rate trigger data formatted as:
     *
     * {
     *   "csr": 1
     * }
     */
    private fun JSONObject.hasRedirectedCustomRate(): Boolean = this.optInt("csr", 0) == 1
}
