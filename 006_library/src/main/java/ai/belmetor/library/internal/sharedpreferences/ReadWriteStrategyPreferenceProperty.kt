/*
 * Preference delegate that hands reading and writing of its key to a pluggable strategy, so values
 * SharedPreferences can't hold directly can be mapped in and out.
 */
package ai.belmetor.library.internal.sharedpreferences

import android.content.SharedPreferences

internal abstract class ReadWriteStrategyPreferenceProperty<T : Any?>(
    key: String,
    defaultValue: T,
    private val propertyAccessStrategy: ReadWriteStrategy<T>,
) : PreferencesProperty<T>(key, defaultValue) {

    override fun get(prefs: SharedPreferences) = with(propertyAccessStrategy) { prefs.get(key, defaultValue) }

    override fun put(editor: SharedPreferences.Editor, value: T) =
        with(propertyAccessStrategy) { editor.put(key, value) } ?: editor

    internal interface ReadWriteStrategy<T : Any?> {
        fun SharedPreferences.get(key: String, defaultValue: T?): T?
        fun SharedPreferences.Editor.put(key: String, value: T?): SharedPreferences.Editor?
    }
}
