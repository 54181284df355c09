/*
 * Thin typed wrapper over one private SharedPreferences file, opened once the SDK has an
 * application context. Every write opens its own editor and commits with apply().
 */
package ai.belmetor.library.settings

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.sharedpreferences.IBG_CORE_PREF_FILE
import android.content.Context
import android.content.SharedPreferences

/** The legacy core's settings kept across launches, in the SDK's preferences file. */
internal class SettingsStore private constructor(private val preferences: SharedPreferences) {

    fun contains(key: String): Boolean = preferences.contains(key)

    /**
     * Returns null when the key is absent.
     */
    fun getString(key: String): String? = preferences.getString(key, null)

    fun putString(key: String, value: String?) {
        // apply() makes the value visible to readers at once, but the disk write happens
        // asynchronously.
        preferences.edit().putString(key, value).apply()
    }

    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    /** Drops the state the features response gave [key] (as SettingsManager keeps it). */
    fun removeFeature(key: String) {
        // Removes the flag and its percentage entry in a single edit, so both disappear together.
        preferences.edit().remove(key).remove(key + SettingsManager.PERCENTAGE_SUFFIX).apply()
    }

    companion object {
        /**
         * Volatile so that the unlocked read in getInstance sees a fully built instance.
         */
        @Volatile
        private var instance: SettingsStore? = null

        /** Null until the SDK has its application context. */
        @JvmStatic
        fun getInstance(): SettingsStore? = instance ?: Belmetor.getApplicationContext()?.let { context ->
            synchronized(this) {
                // The second null check inside the lock makes concurrent first callers share one
                // instance.
                instance ?: SettingsStore(context.getSharedPreferences(IBG_CORE_PREF_FILE, Context.MODE_PRIVATE))
                    .also { instance = it }
            }
        }
    }
}
