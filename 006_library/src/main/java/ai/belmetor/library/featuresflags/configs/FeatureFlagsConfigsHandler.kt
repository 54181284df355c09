package ai.belmetor.library.featuresflags.configs

import org.json.JSONObject

/** A features-response handler written in the [FeatureFlagConfig] style; it joins the dispatch as a [FeatureFlagsConfigs]. */
interface FeatureFlagsConfigsHandler : FeatureFlagConfig, FeatureFlagsConfigs {
    override fun updateConfigs(featuresResponse: JSONObject) = onFeaturesResponse(featuresResponse)
}
