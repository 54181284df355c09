/*
 * Maps a generic T onto the typed SharedPreferences getters and Editor putters by checking the
 * runtime type of the given default or value.
 */
package ai.belmetor.library.internal.sharedpreferences

import android.content.SharedPreferences

internal class PreferenceValueStrategy<T> : ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<T> {

    /**
     * The getter is chosen from the runtime type of defaultValue. For example, a default of 0L
     * reads with getLong. A null default, or any type not listed, throws
     * UnsupportedOperationException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun SharedPreferences.get(key: String, defaultValue: T?): T? {
        return when (defaultValue) {
            is String -> getString(key, defaultValue)
            is Float -> getFloat(key, defaultValue)
            is Int -> getInt(key, defaultValue)
            is Long -> getLong(key, defaultValue)
            is Boolean -> getBoolean(key, defaultValue)
            is Set<*> -> getStringSet(
                key,
                defaultValue as Set<String>
            )

            else -> throw UnsupportedOperationException("can't persist non-primitive type")
        } as T?
    }

    /**
     * A value of an unlisted type, or null, writes nothing, and the editor is returned unchanged.
     * A Set is cast without a check, so its elements must be strings.
     */
    @Suppress("UNCHECKED_CAST")
    override fun SharedPreferences.Editor.put(key: String, value: T?): SharedPreferences.Editor? {
        when (value) {
            is String -> putString(key, value)
            is Float -> putFloat(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            is Set<*> -> putStringSet(key, value as Set<String>)
        }

        return this
    }
}
