/*
 * Stores a PercentageFeature in SharedPreferences as a JSON string. Reading builds a fresh
 * PercentageFeature from the stored text, and writing stores value.toJson(), so fromJson and
 * toJson must agree on the format.
 */
package ai.belmetor.library.percentagefeatures

import ai.belmetor.library.internal.sharedpreferences.ReadWriteStrategyPreferenceProperty

import android.content.SharedPreferences

internal class PercentageFeaturePreferenceStrategy :
    ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<PercentageFeature?> {
    override fun SharedPreferences.get(key: String, default: PercentageFeature?): PercentageFeature? {
        val strValue = getString(key, null)
        if (strValue != null) {
            return PercentageFeature().apply {
                fromJson(strValue)
            }
        }
        return default
    }

    override fun SharedPreferences.Editor.put(key: String, value: PercentageFeature?): SharedPreferences.Editor {
        // A null value passes null to putString, which Android treats as removing the key.
        putString(key, value?.toJson())
        return this
    }
}
