/*
 * Backs the manual user steps enabled flag with a core preference under a fixed key, defaulting to
 * false until the feature listener writes it.
 */
package ai.belmetor.library.visualusersteps.manual.configuration

import ai.belmetor.library.internal.sharedpreferences.corePref

private const val MANUAL_USER_STEPS_PREFERENCES_ENABLED_KEY = "key_manual_user_steps_enabled"

internal class ManualUserStepsConfiguration : ManualUserStepsSettings {

    private val enabledPreference = corePref(MANUAL_USER_STEPS_PREFERENCES_ENABLED_KEY, false)

    override var enabled by enabledPreference
}
