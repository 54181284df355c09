/*
 * Copies the manual_screenshot flag from each features response into the shared manual user steps
 * settings, so a response that lacks the key turns the feature off; reset keeps the interface
 * default.
 */
package ai.belmetor.library.visualusersteps.manual.configuration

import ai.belmetor.library.featuresflags.configs.FeatureFlagsConfigs
import org.json.JSONObject

internal class ManualScreenshotFeatureListener(
    private val configurationProvider: ManualUserStepsSettings
) : FeatureFlagsConfigs {

    override fun updateConfigs(featuresResponse: JSONObject) {
        configurationProvider.enabled = featuresResponse.optBoolean("manual_screenshot", false)
    }

    override fun reset() {
        super.reset()
    }
}
