package ai.belmetor.library.featuresflags.configs

/**
 * Interface representing the source of truth for feature flags configurations.
 */
internal interface FeatureFlagsConfigsProvider {
    /**
     * This value represents the mode for collecting Feature flags.
     *
     * Mode 0: local feature flags are cleared.
     * Mode 2 is the default.
     */
    var mode: Int
    /**
     * Caps rows read by the DB cache. The response's "limit" is stored here, default 200.
     */
    var storeLimit: Int
    var charLimit: Int
}
