/*
 * Holds the network diagnostics enabled flag in a core preference, which reads true until a value
 * is set.
 */
package ai.belmetor.library.networkDiagnostics.configuration

import ai.belmetor.library.internal.sharedpreferences.corePref

class CorePrefConfiguration : NetworkDiagnosticsConfigurationProvider {
    private var isEnabled by corePref(CORE_PREF_NETWORK_DIAGNOSTICS_ENABLED, defaultValue = true)

    override fun getNetworkDiagnosticsEnabled() = isEnabled

    /**
     * ConfigurationResponseHandler calls this with each configuration response.
     */
    override fun setNetworkDiagnosticsEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    companion object {
        private const val CORE_PREF_NETWORK_DIAGNOSTICS_ENABLED = "network_diagnostics_callback"
    }
}
