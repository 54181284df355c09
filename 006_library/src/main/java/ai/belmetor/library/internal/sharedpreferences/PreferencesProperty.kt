/*
 * Caches one SharedPreferences entry in memory: the first read loads it through get, later reads
 * return the cache, and writes update the cache under the lock and then persist with apply.
 * Subclasses supply the file and may override get and put for other types.
 */
package ai.belmetor.library.internal.sharedpreferences

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal abstract class PreferencesProperty<T>(
    protected val key: String,
    protected val defaultValue: T,
) : ReadWriteProperty<Any?, T> {
    @Volatile
    private var value: T = defaultValue

    @Volatile
    private var firstLoad: Boolean = true

    override fun getValue(thisRef: Any?, property: KProperty<*>) = synchronized(this) {
        // firstLoad is cleared before the lookup, so if getPref is null on the first read, the
        // stored value is not loaded on later reads; a null from get keeps the current value.
        if (firstLoad) {
            firstLoad = false
            getPref()?.let { value = get(it) ?: value }
        }

        value
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        synchronized(this) {
            // Clearing firstLoad here stops a later first read from replacing this value with the
            // persisted one.
            firstLoad = false
            this.value = value
        }
        persistValue(value)
    }

    protected fun persistValue(value: T) {
        getPref()?.edit()?.let { put(it, value) }?.apply()
    }

    open fun clear() {
        // firstLoad is left as it is, so after the first load the next read returns this default.
        value = defaultValue
        clearPersistedValue()
    }

    protected fun clearPersistedValue() {
        getPref()?.edit()?.remove(key)?.apply()
    }

    protected open fun get(prefs: SharedPreferences): T? {
        @Suppress("UNCHECKED_CAST")
        return when (defaultValue) {
            is String -> prefs.getString(key, defaultValue)
            is Float -> prefs.getFloat(key, defaultValue)
            is Int -> prefs.getInt(key, defaultValue)
            is Long -> prefs.getLong(key, defaultValue)
            is Boolean -> prefs.getBoolean(key, defaultValue)
            is Set<*> -> prefs.getStringSet(key, defaultValue as Set<String>)
            else -> throw UnsupportedOperationException("can't persist non-primitive type")
        } as T?
    }

    protected open fun put(editor: SharedPreferences.Editor, value: T): SharedPreferences.Editor {
        @Suppress("UNCHECKED_CAST")
        return editor.also {
            // Any other value, including null, leaves the editor unchanged, so nothing is written.
            when (value) {
                is String -> it.putString(key, value)
                is Float -> it.putFloat(key, value)
                is Int -> it.putInt(key, value)
                is Long -> it.putLong(key, value)
                is Boolean -> it.putBoolean(key, value)
                is Set<*> -> it.putStringSet(key, value as Set<String>)
            }
        }
    }

    abstract fun getPref(): SharedPreferences?
}
