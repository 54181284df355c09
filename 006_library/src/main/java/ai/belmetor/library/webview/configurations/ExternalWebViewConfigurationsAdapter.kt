package ai.belmetor.library.webview.configurations

/**
 * Adapts the internal [WebViewConfigurationsProvider] to the public
 * [ExternalWebViewConfigurationsProvider] interface.
 */
internal class ExternalWebViewConfigurationsAdapter(
    private val webViewConfigurationsProvider: WebViewConfigurationsProvider,
) : ExternalWebViewConfigurationsProvider {

    /**
     * Reads through on every access, so callers see the latest flags and never a snapshot.
     */
    override val webViewMonitoringEnabled: Boolean
        get() = webViewConfigurationsProvider.webViewMonitoringEnabled
}
