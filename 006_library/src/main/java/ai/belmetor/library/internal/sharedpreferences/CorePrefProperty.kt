/*
 * Builds property delegates backed by the core SharedPreferences file, opened lazily from the
 * application context. corePref relies on PreferencesProperty's own typed read and write, while
 * corePercentagePref and the factory go through a read-write strategy. Each delegate asks for
 * corePreferences on access, so without a context reads give the default and writes persist
 * nothing.
 */
package ai.belmetor.library.internal.sharedpreferences

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.percentagefeatures.PercentageFeature
import ai.belmetor.library.percentagefeatures.PercentageFeaturePreferenceStrategy
import ai.belmetor.library.util.nullRetryLazy
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty

internal const val IBG_CORE_PREF_FILE = "instabug"

/**
 * Resolves to null while Belmetor has no application context.
 */
internal val corePreferences: SharedPreferences? by nullRetryLazy {
    Belmetor.getApplicationContext()?.let {
        CoreServiceLocator.getInstabugSharedPreferences(
            it,
            IBG_CORE_PREF_FILE,
        )
    }
}

internal fun <T> corePref(key: String, defaultValue: T): ReadWriteProperty<Any?, T> {
    return object : PreferencesProperty<T>(key, defaultValue) {
        override fun getPref() = corePreferences
    }
}

internal fun <T> corePref(keyValue: Pair<String, T>): ReadWriteProperty<Any?, T> {
    return corePref(keyValue.first, keyValue.second)
}

/**
 * Without an explicit strategy, values go through PreferenceValueStrategy; only the percentage
 * paths pass another one.
 */
private fun <T : Any?> coreReadWriteStrategyPreferencesProperty(
    key: String,
    defaultValue: T,
    strategy: ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<T> = PreferenceValueStrategy(),
): PreferencesProperty<T> {
    return object : ReadWriteStrategyPreferenceProperty<T>(key, defaultValue, strategy) {
        override fun getPref() = corePreferences
    }
}

internal fun corePercentagePref(
    key: String,
    defaultValue: PercentageFeature = PercentageFeature(),
): ReadWriteProperty<Any?, PercentageFeature?> {
    // If the strategy reads null, PreferencesProperty keeps its current value, so this fresh
    // PercentageFeature stays in use.
    return coreReadWriteStrategyPreferencesProperty(key, defaultValue, PercentageFeaturePreferenceStrategy())
}

internal fun corePrefFactory(): PreferencesPropertyFactory {
    return object : PreferencesPropertyFactory {
        @Suppress("UNCHECKED_CAST")
        override fun <T> create(
            key: String,
            defaultValue: T,
        ): PreferencesProperty<T> {
            // A null default can't reveal T at runtime, so it takes the percentage strategy along
            // with real PercentageFeature defaults, and the cast to PreferencesProperty<T> is
            // unchecked.
            return if (defaultValue == null || defaultValue is PercentageFeature) {
                coreReadWriteStrategyPreferencesProperty(
                    key,
                    defaultValue as PercentageFeature?,
                    PercentageFeaturePreferenceStrategy(),
                ) as PreferencesProperty<T>
            } else {
                coreReadWriteStrategyPreferencesProperty(key, defaultValue)
            }
        }
    }
}
