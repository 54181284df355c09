/*
 * Applies a configuration response: the diagnostics flag is read (false when the key is missing)
 * and stored through the configuration provider, and a false value also clears the diagnostics
 * manager's cache.
 */
package ai.belmetor.library.networkDiagnostics.configuration

import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import org.json.JSONObject

class ConfigurationResponseHandler : ConfigurationResponseListener {
    override fun handleResponse(response: JSONObject) {
        val enabled = response.optBoolean(NETWORK_DIAGNOSTICS_CALLBACK_ENABLED_KEY, false)

        CoreServiceLocator.getNetworkDiagnosticsConfigurationProvider()
            .setNetworkDiagnosticsEnabled(enabled)

        // Clearing runs only on disable, so enabling keeps any counters already cached.
        if (!enabled) {
            CoreServiceLocator.getNetworkDiagnosticsManager().clearCache()
        }
    }

    companion object {
        private const val NETWORK_DIAGNOSTICS_CALLBACK_ENABLED_KEY =
            "network_diagnostics_callback"
    }
}
