/*
 * Gates an experiment config behind a percentage feature kept in core preferences under prefKey:
 * updateConfigs feeds in the configKey percentage, and getExpConfig gives the factory's config
 * only while that feature is enabled.
 */
package ai.belmetor.library.internal.sdkexperiments

import ai.belmetor.library.internal.sharedpreferences.corePercentagePref
import ai.belmetor.library.percentagefeatures.resolvePercentages
import org.json.JSONObject

internal abstract class PercentageExperiment<T : Any>(
    prefKey: String,
    private val configKey: String,
    private val factory: ExpConfigFactory<T>,
) : ExpConfigProvider<T> {
    private var expConfig by corePercentagePref(prefKey)

    override fun updateConfigs(configs: JSONObject) {
        // Defaults to 0.0 when the config key is missing
        val percentage = configs.optDouble(configKey, 0.0)
        // Assigning back goes through the delegate's setter, so the changed feature is persisted
        // and not only mutated in memory.
        expConfig = expConfig?.also { it.resolvePercentages(percentage) }
    }

    override fun getExpConfig(): T {
        return if (expConfig?.isEnabled == true) {
            // A null from createExpConfig also falls back to the default config.
            factory.createExpConfig() ?: factory.defaultExpConfig
        } else {
            factory.defaultExpConfig
        }
    }
}
