package ai.belmetor.library.webview

/** Preference keys and defaults of the server-side WebView flags. */
internal object WebViewPrefKeys {
    val webViewsAvailable = "ibg_web_views_available" to true
    val userStepsAvailable = "ibg_web_views_user_steps_available" to true
    val networkLogAvailable = "ibg_web_views_network_log_available" to true
}
