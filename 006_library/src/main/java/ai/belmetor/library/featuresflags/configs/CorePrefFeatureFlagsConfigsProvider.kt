package ai.belmetor.library.featuresflags.configs

import ai.belmetor.library.internal.sharedpreferences.corePref

/**
 * Concrete implementation of [FeatureFlagsConfigsProvider] that stores configurations
 * in Core SharedPreferences.
 *
 * This provider is responsible for persisting FeatureFlags configurations, such as the
 * mode, storeLimit and charLimit of the feature flags.
 */
internal class CorePrefFeatureFlagsConfigsProvider : FeatureFlagsConfigsProvider {
    /**
     * Values persist in core preferences. Reads return the default until a value is first written.
     */
    override var mode: Int by corePref(MODE_PREF_KEY, MODE_DEFAULT)
    override var storeLimit: Int by corePref(LIMIT_PREF_KEY, LIMIT_DEFAULT)
    override var charLimit: Int by corePref(CHAR_LIMIT_PREF_KEY, CHAR_LIMIT_DEFAULT)

    private companion object {
        // Renaming a key makes earlier stored values unreachable, so reads fall back to defaults.
        private const val MODE_PREF_KEY = "mode"
        private const val MODE_DEFAULT = 2
        private const val LIMIT_PREF_KEY = "limit"
        private const val LIMIT_DEFAULT = 200
        private const val CHAR_LIMIT_PREF_KEY = "char_limit"
        private const val CHAR_LIMIT_DEFAULT = 70
    }
}
