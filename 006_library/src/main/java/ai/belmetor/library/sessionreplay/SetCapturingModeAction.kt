/*
 * Checks a capturing mode from SessionReplay.setCapturingMode. The values 0, 1 and 2 are stored
 * with setScreenshotsMode; any other value is only logged, and the configuration stays unchanged.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.util.BelmetorSDKLogger

internal class SetCapturingModeAction(
    private val mode: Int
) {
    fun apply(config: SessionReplayConfigurations) {
        when (mode) {
            // the allowed capturing modes
            0, 1, 2 -> {
                config.setScreenshotsMode(mode)
            }

            else -> {
                BelmetorSDKLogger.e("BELMETOR-SR", "[Belmetor] Invalid screenshot capture mode. Please select one of the allowed modes: INTERACTIONS, FREQUENCY, or NAVIGATION.")
            }
        }
    }
}
