/*
 * Wraps another manual screenshot captor so that a duplicate-parent request is passed on only when
 * the manual user steps setting is enabled and the cool-down throttle reports that its period has
 * passed; in either blocked case it writes a debug log naming the check that stopped the call.
 */
package ai.belmetor.library.visualusersteps.manual

import ai.belmetor.library.util.CoolDownThrottle
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.visualusersteps.ManualScreenshotCaptor
import ai.belmetor.library.visualusersteps.manual.configuration.ManualUserStepsSettings

internal class ThrottledScreenshotCaptor(
    private val originalCaptor: ManualScreenshotCaptor,
    private val configuration: ManualUserStepsSettings,
    private val throttle: CoolDownThrottle,
) : ManualScreenshotCaptor {

    override fun duplicateCurrentParent() {
        // The enabled check comes first, so while the feature is disabled the throttle is never
        // consulted and only the disabled message is logged.
        originalCaptor.takeIf { configuration.enabled }?.let { captor ->
            throttle.takeIf { it.validateCoolDownPeriodHasPassed() }
                ?.let { captor.duplicateCurrentParent() }
                ?: logMessage("Manual Screenshot wasn't captured as the API can’t be called multiple times within 1 sec interval.")
        } ?: logMessage("Manual Screenshot wasn't captured as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.")
    }

    private fun logMessage(message: String) {
        BelmetorSDKLogger.d("BELMETOR-Core", message)
    }
}
