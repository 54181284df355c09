package ai.belmetor.library.featuresflags.configs

import ai.belmetor.library.featuresflags.managers.FeatureFlagsManager

import org.json.JSONObject

/**
 * The [FeatureFlagsConfigsUpdater] is responsible for updating feature flag
 * configurations from the features response, and clearing or syncing the feature flags
 * according to the received mode.
 *
 * @property featureFlagsConfigsProvider The provider responsible for feature flag configuration settings.
 * @property featureFlagsManager The manager used to clear or sync the feature flags.
 */
internal class FeatureFlagsConfigsUpdater(
    private val featureFlagsConfigsProvider: FeatureFlagsConfigsProvider,
    private val featureFlagsManager: FeatureFlagsManager,
) : FeatureFlagsConfigs {

    private companion object {
        const val FEATURE_FLAGS_KEY = "feature_flags"
        const val MODE_KEY = "mode"
        /**
         * These defaults match those in CorePrefFeatureFlagsConfigsProvider.
         */
        const val MODE_DEFAULT = 2
        const val LIMIT_KEY = "limit"
        const val LIMIT_DEFAULT = 200
        const val CHAR_LIMIT_KEY = "char_limit"
        const val CHAR_LIMIT_DEFAULT = 70
    }

    /**
     * Updates the feature flag configurations based on the provided network response.
     *
     * @param featuresResponse The JSONObject containing the response from the network to extract the configs.
     *
     * This method extracts data for [mode], [limit], and [char_limit] of the feature flags.
     * - If [mode] equals 0, local feature flags are cleared.
     * - Otherwise, the feature flags are synced.
     */
    override fun updateConfigs(featuresResponse: JSONObject) {
        // A missing or non-object "feature_flags" makes all three settings fall back to their
        // defaults, overwriting stored values.
        val featureFlagsObject = featuresResponse.optJSONObject(FEATURE_FLAGS_KEY)
        // optInt also falls back to the default when the key is absent or not numeric.
        featureFlagsConfigsProvider.mode = featureFlagsObject?.optInt(MODE_KEY, MODE_DEFAULT) ?: MODE_DEFAULT
        featureFlagsConfigsProvider.storeLimit =
            featureFlagsObject?.optInt(LIMIT_KEY, LIMIT_DEFAULT) ?: LIMIT_DEFAULT
        featureFlagsConfigsProvider.charLimit =
            featureFlagsObject?.optInt(CHAR_LIMIT_KEY, CHAR_LIMIT_DEFAULT) ?: CHAR_LIMIT_DEFAULT

        // The provider is written before clearing or syncing, so reads during those calls see the
        // new values. Any mode other than 0 syncs.
        if (featureFlagsConfigsProvider.mode == 0) {
            featureFlagsManager.clearFlags()
        } else {
            featureFlagsManager.syncFlags()
        }
    }
}
