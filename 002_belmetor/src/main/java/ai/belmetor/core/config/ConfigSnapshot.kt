package ai.belmetor.core.config

/**
 * Immutable [ConfigReader] over a decoded runtime-config snapshot; returned by
 * [FileConfigStore.getDefaults] when `runtime.json` is present and valid.
 */
class ConfigSnapshot(private val snapshot: Map<String, Any>) : ConfigReader {
    /**
     * A stored value of another type gives the default, as in MutableRuntimeConfig.
     */
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        snapshot[key] as? Boolean ?: defaultValue

    override fun getInt(key: String, defaultValue: Int): Int =
        snapshot[key] as? Int ?: defaultValue

    /**
     * decodeRuntime stores numbers tagged "f" as Float, so this cast matches them.
     */
    override fun getFloat(key: String, defaultValue: Float): Float =
        snapshot[key] as? Float ?: defaultValue

    override fun getString(key: String, default: String): String =
        snapshot[key] as? String ?: default
}
