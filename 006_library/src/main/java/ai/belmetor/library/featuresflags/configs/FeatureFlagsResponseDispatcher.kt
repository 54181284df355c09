/*
 * Passes one features response to each configs handler in turn, getting each handler from its
 * provider at that moment. A failure in one handler is reported and logged, then that handler is
 * reset, and the loop goes on to the next.
 */
package ai.belmetor.library.featuresflags.configs

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage

import org.json.JSONObject

/**
 * Iterates over the provided list of [FeatureFlagsConfigs] handlers, updating
 * them with new configurations. If any handler throws an exception, that handler is reset.
 */
internal class FeatureFlagsResponseDispatcher(
    private val configurationHandlerProviders: List<Provider<FeatureFlagsConfigs?>>,
) : FeatureFlagsConfigs {
    override fun updateConfigs(featuresResponse: JSONObject) {
        configurationHandlerProviders.forEach { providerFun ->
            var handler: FeatureFlagsConfigs? = null
            val result = runCatching {
                // The handler is assigned before updateConfigs runs, so a throw there can still
                // reset it; if invoke throws, handler stays null and nothing is reset.
                handler = providerFun.invoke()
                handler?.updateConfigs(featuresResponse)
            }
            result.onFailure {
                val errorMessage = constructErrorMessage(null, it)
                InstabugCore.reportError(it, errorMessage)
                BelmetorSDKLogger.e(
                    "BELMETOR-Core",
                    errorMessage,
                    it,
                )
            }
            // A throw from reset is swallowed, so the next provider still runs.
            if (result.isFailure) runCatching { handler?.reset() }
        }
    }
}
