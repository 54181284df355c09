package ai.belmetor.library.webview.configurations

/** The WebView flags: the server's availability combined with the SDK-side states. */
internal interface WebViewConfigurationsProvider {
    val webViewMonitoringEnabled: Boolean
    var userStepsStateEnabled: Boolean
    var networkLogStateEnabled: Boolean
    var monitoringStateEnabled: Boolean

    fun isUserInteractionsEnabled(): Boolean

    fun isNetworkLogEnabled(): Boolean
}
