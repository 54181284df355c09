package ai.belmetor.library.webview.configurations

/** Whether WebView monitoring is on, for the SDK's other modules. */
interface ExternalWebViewConfigurationsProvider {
    val webViewMonitoringEnabled: Boolean
}
