/*
 * Builds a typed PreferencesProperty from a preference key and default value.
 */
package ai.belmetor.library.internal.sharedpreferences

/** Creates preference-backed properties. */
internal interface PreferencesPropertyFactory {
    fun <T> create(key: String, defaultValue: T): PreferencesProperty<T>
}
