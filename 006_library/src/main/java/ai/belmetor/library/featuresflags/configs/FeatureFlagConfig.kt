package ai.belmetor.library.featuresflags.configs

import org.json.JSONObject

/** A setting that follows the features response. */
interface FeatureFlagConfig {
    fun onFeaturesResponse(featuresResponse: JSONObject)
}
