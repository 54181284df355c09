package ai.belmetor.core.config

import org.json.JSONObject

/**
 * Snapshot view of the current resolution: the captured remote config (null when absent)
 * plus a delegating view over [ConfigReader] for `getRuntime(key, default)` reads.
 */
class ResolvedConfig internal constructor(
    /** The raw remote-config snapshot, or null when none has been captured. */
    private val remoteConfig: JSONObject?,
    private val runtimeConfig: ConfigReader,
) {
    /** True when a remote config was captured for this resolution. */
    fun hasRemoteConfig(): Boolean = remoteConfig != null

    /** The raw remote payload, exactly as captured. */
    fun remoteConfig(): JSONObject? = remoteConfig

    /** Read path for runtime keys; returns [defaultValue] when the key is not set. */
    fun getRuntime(
        key: String,
        defaultValue: Boolean,
    ): Boolean = runtimeConfig.getBoolean(key, defaultValue)

    /**
     * The overload is picked by the type of the default value, and each one reads the store's
     * matching typed getter.
     */
    fun getRuntime(
        key: String,
        defaultValue: Int,
    ): Int = runtimeConfig.getInt(key, defaultValue)

    fun getRuntime(
        key: String,
        defaultValue: Float,
    ): Float = runtimeConfig.getFloat(key, defaultValue)

    /**
     * This parameter is named `default`, not `defaultValue`, so callers using named arguments must
     * write `default =` here.
     */
    fun getRuntime(
        key: String,
        default: String,
    ): String = runtimeConfig.getString(key, default)
}
