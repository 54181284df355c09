package ai.belmetor.library.webview.configurations

/** Applies the features response's WebView flags. */
internal interface WebViewConfigurationsHandler {
    fun applyConfigs(newConfig: String)
}
