package ai.belmetor.library.tokenmapping

import ai.belmetor.library.featuresflags.configs.FeatureFlagsConfigs
import org.json.JSONObject

/** The features-response handler of token mapping. */
internal interface TokenMappingConfigsHandler : FeatureFlagsConfigs

/**
 * Keeps whether the features response turns token mapping on ("token_mapping"); while it is on,
 * the mapped token is fetched, and when it is off the stored one is dropped.
 */
internal class TokenMappingConfigsHandlerImpl(
    private val configs: TokenMappingConfigurations = TokenMappingServiceLocator.getTokenMappingConfigs(),
) : TokenMappingConfigsHandler {
    override fun updateConfigs(featuresResponse: JSONObject) {
        val enabled = featuresResponse.optBoolean("token_mapping", false)
        configs.isTokenMappingEnabled = enabled
        if (enabled) {
            TokenMappingServiceLocator.getTokenMappingSync().start()
        } else {
            configs.mappedAppToken = ""
        }
    }
}
