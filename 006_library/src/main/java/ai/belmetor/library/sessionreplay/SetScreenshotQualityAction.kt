package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.util.BelmetorSDKLogger

/**
 * Checks a quality profile from SessionReplay.setScreenshotQuality. The values 0, 1 and 2 are
 * stored with setStepsMode; any other value is only logged, and the configuration stays unchanged.
 */
internal class SetScreenshotQualityAction(
    private val profile: Int
) {
    fun apply(config: SessionReplayConfigurations) {
        when (profile) {
            // the allowed quality profiles
            0, 1, 2 -> {
                config.setStepsMode(profile)
            }

            else -> {
                BelmetorSDKLogger.e("BELMETOR-SR", "[Belmetor] Invalid screenshot quality mode. Please select one of the allowed modes: NORMAL, HIGH, or GREYSCALE.")
            }
        }
    }
}
