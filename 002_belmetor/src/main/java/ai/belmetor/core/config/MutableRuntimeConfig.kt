package ai.belmetor.core.config

import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Concurrent in-memory key → value store. All mutation is via the single [put];
 * typed getters fall back to the default when the stored value has another type.
 */
class MutableRuntimeConfig : MutableConfig {
    /**
     * ConcurrentHashMap rejects nulls, and put accepts only non-null keys and values.
     */
    private val values = ConcurrentHashMap<String, Any>()

    override fun put(key: String, value: Any) {
        values[key] = value
    }

    /**
     * A value of another type gives the default: after put("n", 1), getFloat("n", 0f) returns 0f.
     */
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        values[key] as? Boolean ?: defaultValue

    override fun getInt(key: String, defaultValue: Int): Int =
        values[key] as? Int ?: defaultValue

    override fun getFloat(key: String, defaultValue: Float): Float =
        values[key] as? Float ?: defaultValue

    override fun getString(key: String, default: String): String =
        values[key] as? String ?: default

    /** Copy of the current values for persistence. */
    fun snapshot(): Map<String, Any> = HashMap(values)
}
