package ai.belmetor.library.internal.sharedpreferences

import android.content.SharedPreferences

/**
 * Storage goes through a strategy, so types the base class rejects, such as PercentageFeature, can
 * be persisted.
 */
internal abstract class ReadWriteStrategyPreferenceProperty<T : Any?>(
    key: String,
    defaultValue: T,
    private val propertyAccessStrategy: ReadWriteStrategy<T>,
) : PreferencesProperty<T>(key, defaultValue) {

    /**
     * The strategy replaces the base type checks, so reads never reach the
     * UnsupportedOperationException branch.
     */
    override fun get(prefs: SharedPreferences) = propertyAccessStrategy.get(prefs, key, defaultValue)

    override fun put(editor: SharedPreferences.Editor, value: T) = propertyAccessStrategy.put(editor, key, value)

    internal interface ReadWriteStrategy<T : Any?> {
        fun get(prefs: SharedPreferences, key: String, defaultValue: T): T?
        fun put(editor: SharedPreferences.Editor, key: String, value: T): SharedPreferences.Editor
    }
}
