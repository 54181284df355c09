/*
 * Turns SDK lifecycle callbacks and core events into registering and removing two WebView
 * listeners, one for user interactions and one for network logs. Start, stop and core events are
 * all queued on the ordered executor under the same key, and the listener fields are read and
 * written only inside those queued tasks. refreshMonitoringState is the single decision point: it
 * reads the current settings and brings both listeners in line with them. Registry and settings
 * are looked up from the service locator on every access instead of being held.
 */
package ai.belmetor.library.webview

import ai.belmetor.library.core.PluginDelegate
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.webview.dispatch.WebViewEventListener
import ai.belmetor.library.webview.di.WebViewServiceLocator
import android.content.Context

/**
 * Manages the lifecycle and configuration of WebView monitoring features
 * (user interactions and network logs) based on server-side feature flags.
 *
 * All state mutations are dispatched onto the `"webview-lifecycle-ops-exec"` executor.
 */
internal class WebViewFeatureController : PluginDelegate {

    private var userInteractionsListener: WebViewEventListener? = null
    private var networkLogListener: WebViewEventListener? = null

    // ── Dispatch ──────────────────────────────────────────
    override fun start(context: Context) {
        // Start applies the current settings instead of registering both listeners, so a feature
        // that is off at start time leaves nothing registered.
        WebViewServiceLocator.orderedExecutor.execute(ListenerRegistrationPrefix) { refreshFromLifecycle() }
    }

    override fun stop() {
        WebViewServiceLocator.orderedExecutor.execute(ListenerRegistrationPrefix) { stopAllListeners() }
    }

    /**
     * Wake and sleep leave registration unchanged; only start, stop and core events alter the
     * listeners.
     */
    override fun wake() {
    }

    override fun sleep() {
    }

    /**
     * Events are queued rather than handled on the caller's thread, so they are sequenced with
     * start and stop on the same executor key.
     */
    override fun onSdkCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        WebViewServiceLocator.orderedExecutor.execute(ListenerRegistrationPrefix) { dispatchCoreEvent(sdkCoreEvent) }
    }

    // ── Lifecycle ops ──────────────────────────────────────────────────

    private fun refreshFromLifecycle() = refreshMonitoringState()

    /**
     * Stops monitoring and releases both listeners.
     */
    private fun stopAllListeners() {
        stopUserInteractions()
        unregisterNetworkLogListener()
    }

    // ── Core event dispatch ──────────────────────────────────────────────

    private fun dispatchCoreEvent(event: IBGSdkCoreEvent) {
        // Configuration and monitoring-state changes both just re-evaluate; every other event type
        // is ignored.
        when (event) {
            is IBGSdkCoreEvent.WebViewsSDKConfigurationChanged -> refreshMonitoringState()
            is IBGSdkCoreEvent.WebViewMonitoringState -> refreshMonitoringState()
            is IBGSdkCoreEvent.FeaturesFetched -> handleFeaturesFetched(event.response)
            else -> Unit
        }
    }

    /**
     * Configs must be applied before the refresh so it reads the new availability flags; reversed,
     * the listeners would follow the previous response until the next event.
     */
    private fun handleFeaturesFetched(featuresResponse: String) {
        configurationsHandler.applyConfigs(featuresResponse)
        refreshMonitoringState()
    }

    // ── Listener machinery ──────────────────────────────────────────────

    private fun stopUserInteractions() {
        unregisterUserInteractionsListener()
    }

    private fun refreshMonitoringState() {
        val provider = configurationsProvider
        // The monitoring switch overrides the per-feature checks: with webViewsAvailable false,
        // both listeners are removed even when user steps and network logs would each be enabled.
        if (!provider.webViewMonitoringEnabled) {
            stopUserInteractions()
            unregisterNetworkLogListener()
            return
        }

        if (provider.isUserInteractionsEnabled()) {
            registerUserInteractionsListener()
        } else {
            unregisterUserInteractionsListener()
        }

        if (provider.isNetworkLogEnabled()) {
            registerNetworkLogListener()
        } else {
            unregisterNetworkLogListener()
        }
    }

    private fun registerUserInteractionsListener() {
        // Returns early when already registered, so two FeaturesFetched events carrying the same
        // flags never add a second listener to the registry.
        if (userInteractionsListener != null) return
        val listener = createUserInteractionsListener()
        registry.register(listener)
        // The field is set only after register returns, so if registration throws the field stays
        // null and a later refresh tries again.
        userInteractionsListener = listener
    }

    private fun unregisterUserInteractionsListener() {
        // Does nothing when no listener is held, so stop and repeated refreshes may call it
        // freely.
        userInteractionsListener?.let {
            registry.unregister(it)
            userInteractionsListener = null
        }
    }

    private fun registerNetworkLogListener() {
        if (networkLogListener != null) return
        val listener = WebViewServiceLocator.createNetworkLogJsInterface()
        registry.register(listener)
        networkLogListener = listener
    }

    private fun unregisterNetworkLogListener() {
        networkLogListener?.let {
            registry.unregister(it)
            networkLogListener = null
        }
    }

    private fun createUserInteractionsListener(): WebViewEventListener {
        return WebViewServiceLocator.createUserStepsTracker()
    }

    // ── Dependency accessors ────────────────────────────────────────────
    // Resolved at call time via [WebViewServiceLocator].

    private val registry
        get() = WebViewServiceLocator.registry

    private val configurationsProvider
        get() = WebViewServiceLocator.webViewSettings

    private val configurationsHandler
        get() = WebViewServiceLocator.webViewConfigurationsProvider

    companion object {
        /**
         * Shared by start, stop and event dispatch so that all three go through the same ordered
         * queue.
         */
        private const val ListenerRegistrationPrefix = "webview-lifecycle-ops-exec"
    }
}
