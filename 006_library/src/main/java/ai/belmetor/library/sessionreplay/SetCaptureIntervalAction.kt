/*
 * Stores a screenshot capture interval through setMaxSessionDuration and raises values under 500
 * to 500, logging an error when it does. The value is still stored when the effective mode is not
 * 2; that case is only logged.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.util.BelmetorSDKLogger

internal class SetCaptureIntervalAction(
    private val intervalMs: Int
) {
    fun apply(config: SessionReplayConfigurations) {

        // 2 is the FREQUENCY capturing mode
        if (config.getEffectiveScreenshotsMode() != 2) {
            BelmetorSDKLogger.e(
                "BELMETOR-SR",
                "[Belmetor] Screenshot capture interval set, but capturing mode is not FREQUENCY. " +
                        "The interval will be used once capturing mode is set to FREQUENCY."
            )
        }
        // Example: 200 logs an error and stores 500, while 500 is stored as is with no log.
        if (intervalMs < 500) {
            BelmetorSDKLogger.e(
                "BELMETOR-SR",
                "[Belmetor] Screenshot capture interval $intervalMs ms is below the allowed range, " +
                        "which is 500 ms. Your screenshot capture interval is now set to the 500 ms."
            )
            config.setMaxSessionDuration(500)
        } else {
            config.setMaxSessionDuration(intervalMs)
        }
    }
}
