/*
 * Adds a custom store-rate mode to rating-dialog JSON data. scheduleCustomTimestamp records when
 * the custom rating API was called, but only if sessions, rate detection and data collection are
 * all enabled and a session is current. reset clears that time. Both writes run on the executor.
 * getRatingDataJson then puts the mode under "csr": 2 once more than the configured window has
 * passed since that time, otherwise 1. If the JSON cannot be handled, the error is reported and
 * the input string is returned unchanged.
 */
package ai.belmetor.library.sessionV3.ratingDialogDetection

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.sessionV3.configurations.SessionCrashesConfigurations
import ai.belmetor.library.sessionV3.configurations.RateDetectionConfigurations
import ai.belmetor.library.sessionV3.manager.SessionManager
import ai.belmetor.library.sessionV3.providers.DeviceInfoProvider
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import ai.belmetor.library.util.extenstions.logVerbose

import java.util.concurrent.Executor

import org.json.JSONObject

internal class CustomRatingDialogManager(
    private val appDataProvider: DeviceInfoProvider,
    private val rateDetectionConfigurations: RateDetectionConfigurations,
    private val sessionConfigurations: SessionCrashesConfigurations,
    private val executor: Executor
) : CustomRatingDialogApi {
    /**
     * Null means no custom call has been recorded, and then getRatingDataJson passes the data
     * through untouched.
     */
    private var customTimestamp: Long? = null

    private fun addCustomRateMode(ratingDialogDataJson: String?, mode: Int) = runCatching {
        // Null input starts from an empty object, so the result is then {"csr":mode}. Malformed
        // JSON throws and falls to the handler below.
        val dataJson = ratingDialogDataJson?.let { JSONObject(it) }.toNonNullJson()
        dataJson.put("csr", mode)
        dataJson.toString()
    }.getOrElse {
        val errorMessage =
            "Something Went Wrong While adding Custom Store Rate Mode in Rating Dialog Data".constructErrorMessage(
                it
            )
        InstabugCore.reportError(it, errorMessage)
        BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
        // The fallback is the original string, which may itself be null.
        ratingDialogDataJson
    }

    private fun JSONObject?.toNonNullJson() = this ?: JSONObject()

    // 2 once the configured interval has passed since the custom API call, otherwise 1
    private fun getRateMode(timeStamp: Long) = if (isCooldownElapsed(timeStamp)) 2 else 1

    /**
     * With a null customTimestamp the comparison starts from 0. Example: recorded 1000, window
     * 500, timestamp 1600 gives 600 > 500, so the mode is 2. At 1400 the difference is 400, so the
     * mode is 1.
     */
    private fun isCooldownElapsed(timeStamp: Long) =
        timeStamp - (customTimestamp ?: 0) > rateDetectionConfigurations.getCustomRatingWindow()

    private fun isRatingEnabled() =
        sessionConfigurations.isSessionsEnabled && rateDetectionConfigurations.isEnabled && rateDetectionConfigurations.isDataCollectionEnabled

    override fun getRatingDataJson(timestamp: Long, ratingDialogDataJson: String?): String? =
        if (customTimestamp != null && isRatingEnabled()) {
            addCustomRateMode(ratingDialogDataJson, getRateMode(timestamp))
        } else {
            ratingDialogDataJson
        }

    override fun scheduleCustomTimestamp(timestamp: Long) {
        executor.execute {
            // The timestamp is kept only when rating is enabled and a session is current.
            // Otherwise the call is dropped.
            if (isRatingEnabled() && SessionManager.getCurrentSession() != null) {
                customTimestamp = timestamp
                "Custom Ratting Dialog API is invoked at $timestamp".logVerbose()
            }
        }
    }

    override fun reset() {
        executor.execute { customTimestamp = null }
    }
}
