/*
 * Base class for property delegates that cache one preference value behind a WeakReference. An
 * absent flag saves re-reading a key known to be missing. Reads go through the ReadWriteStrategy
 * only when the cache is empty. Writes update the cache first and are then stored with apply.
 * Subclasses supply the preferences through getPreference. getValue and setValue lock on the
 * instance, but persisting the value happens outside that lock.
 */
package ai.belmetor.library.internal.sharedpreferences

import android.content.SharedPreferences

import androidx.annotation.VisibleForTesting

import java.lang.ref.WeakReference

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal abstract class WeakPreferencesProperty<T>(
    protected val key: String,
    private val propertyAccessStrategy: ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<T>
) : ReadWriteProperty<Any?, T?> {


    /**
     * The reference is weak, so the cached value may be collected, and then the next getValue
     * reads from preferences again.
     */
    @VisibleForTesting
    @Volatile
    var value: WeakReference<T>? = null

    /**
     * This is true after a read found nothing or null was set. getValue then returns null without
     * touching preferences until setValue or clear resets it.
     */
    @VisibleForTesting
    @Volatile
    var valueAbsentState = false


    abstract fun getPreference(): SharedPreferences?

    @Suppress("NAME_SHADOWING")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        synchronized(this) {
            // a known absent value is not read again from preferences
            if (valueAbsentState) {
                return null
            }

            //get value from cache
            var value = this.value?.get()
            if (value != null) {
                return value
            }

            // cache miss, read from preferences, and set it to our cache
            value = getPreference()?.let {
                with(propertyAccessStrategy) { it.get(key, null) }
            }

            // A null result also covers getPreference returning null, so a missing preferences
            // instance is treated as an absent value.
            if (value == null) {
                valueAbsentState = true
            }


            this.value = WeakReference(value)

            return value
        }
    }


    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        //update cache
        synchronized(this) {
            // The cache and the absent flag change together under the lock, so a concurrent
            // getValue sees either both old values or both new ones.
            this.value = WeakReference(value)
            //either absent (no value) if value is null
            valueAbsentState = value == null
        }

        //persist the property
        persistValue(value)
    }


    protected fun persistValue(value: T?) {
        getPreference()?.edit()?.let {
            with(propertyAccessStrategy) { it.put(key, value) }
                ?.apply()
        }
    }

    /**
     * Drops the cache, removes the stored key, and only then clears the absent flag, so the next
     * getValue reads from preferences again. Unlike getValue, this method takes no lock.
     */
    open fun clear() {
        value = null
        clearPersistedValue()
        valueAbsentState = false
    }

    protected fun clearPersistedValue() {
        getPreference()?.edit()
            ?.remove(key)
            ?.apply()
    }
}
