package ai.belmetor.library.internal.sdkexperiments

import org.json.JSONObject

/** Gives an experiment's configuration, updated from the features response. */
internal interface ExpConfigProvider<T> {
    fun updateConfigs(configs: JSONObject)

    fun getExpConfig(): T
}
