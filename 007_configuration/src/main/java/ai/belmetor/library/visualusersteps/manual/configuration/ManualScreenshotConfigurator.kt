/*
 * Copies the manual_screenshot flag from each feature-flags response onto the configuration
 * provider, so the provider's isEnabled follows the latest response.
 */
package ai.belmetor.library.visualusersteps.manual.configuration

import ai.belmetor.library.featuresflags.configs.FeatureFlagsConfigsHandler
import org.json.JSONObject

class ManualScreenshotConfigurator(private val configurationProvider: ManualScreenshotConfigurationProvider) :
    FeatureFlagsConfigsHandler {

    override fun onFeaturesResponse(featuresResponse: JSONObject) {
        // A response without this key gives false, which turns manual screenshots off.
        val isEnabled = featuresResponse.optBoolean(
            "manual_screenshot",
            false
        )
        configurationProvider.isEnabled = isEnabled
    }
}
