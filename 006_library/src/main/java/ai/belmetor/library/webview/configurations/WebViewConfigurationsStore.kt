/*
 * Keeps three server availability flags in core preferences and three SDK-side state flags in
 * memory, and reports a feature as enabled only when both its availability flag and its state flag
 * are true. applyConfigs is the only writer of the availability flags.
 */
package ai.belmetor.library.webview.configurations

import ai.belmetor.library.internal.sharedpreferences.corePref
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.webview.WebViewPrefKeys
import org.json.JSONObject

/**
 * Data store for WebView feature flag configurations.
 *
 * Persists the server-side flags (`"webviews"` in the features response):
 * ```json
 * "webviews": { "enabled": true, "usersteps": true, "network_logs": true }
 * ```
 * and combines them with the SDK-side states.
 */
internal class WebViewConfigurationsStore :
    WebViewConfigurationsProvider,
    WebViewConfigurationsHandler {

    var webViewsAvailable: Boolean by corePref(WebViewPrefKeys.webViewsAvailable)
        private set

    var userStepsAvailable: Boolean by corePref(WebViewPrefKeys.userStepsAvailable)
        private set

    override var userStepsStateEnabled: Boolean = false

    var networkLogAvailable: Boolean by corePref(WebViewPrefKeys.networkLogAvailable)
        private set

    override var networkLogStateEnabled: Boolean = false

    /**
     * Monitoring state starts true while the user steps and network log states start false, so
     * until those states are set both per-feature checks return false whatever the stored flags
     * say.
     */
    override var monitoringStateEnabled: Boolean = true

    override fun isUserInteractionsEnabled(): Boolean =
        userStepsStateEnabled && userStepsAvailable

    override fun isNetworkLogEnabled(): Boolean =
        networkLogStateEnabled && networkLogAvailable

    override val webViewMonitoringEnabled: Boolean
        get() = webViewsAvailable && monitoringStateEnabled

    override fun applyConfigs(newConfig: String) {
        runCatching {
            // A response with no webviews object resets every flag to true; JSON that fails to
            // parse throws, onFailure resets as well, and the failure is then handed to
            // runOrLogAndReport with this message.
            JSONObject(newConfig).optJSONObject("webviews")?.handleConfigs() ?: resetConfigs()
        }.onFailure { resetConfigs() }
            .runOrLogAndReport("Something Went Wrong While Handling WebViews Configurations Change")
    }

    private fun JSONObject.handleConfigs() {
        // Each absent key counts as available: for a webviews object holding only usersteps false,
        // webViewsAvailable and networkLogAvailable become true and userStepsAvailable becomes
        // false.
        webViewsAvailable = optBoolean("enabled", true)
        userStepsAvailable = optBoolean("usersteps", true)
        networkLogAvailable = optBoolean("network_logs", true)
    }

    // Missing or malformed configurations fall back to everything available.
    private fun resetConfigs() {
        webViewsAvailable = true
        userStepsAvailable = true
        networkLogAvailable = true
    }
}
