/*
 * Stores the requested flag in isUserStepsSdkEnabled; SetUserStepsAction runs this only when
 * enabling is not refused.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations

internal class ApplyUserStepsAction(
    private val config: SessionReplayConfigurations,
    private val enable: Boolean
) {
    fun run() {
        config.isUserStepsSdkEnabled = enable
    }
}
