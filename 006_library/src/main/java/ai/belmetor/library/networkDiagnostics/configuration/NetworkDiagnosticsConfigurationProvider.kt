package ai.belmetor.library.networkDiagnostics.configuration

/** Whether network diagnostics are enabled by the features response. */
interface NetworkDiagnosticsConfigurationProvider {
    fun getNetworkDiagnosticsEnabled(): Boolean
    fun setNetworkDiagnosticsEnabled(enabled: Boolean)
}
