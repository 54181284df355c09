/*
 * Hands out the WebView feature's dependencies. The registry and the configurations store are
 * created once, on first use, and then shared by every caller. Each create call builds a new
 * listener whose WebView work is posted to the main thread. One store backs both the read side and
 * the apply side, so flags applied from the features response are the ones readers see.
 */
package ai.belmetor.library.webview.di

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import ai.belmetor.library.registry.Registry
import ai.belmetor.library.registry.WeakListenerRegistry
import ai.belmetor.library.util.threading.OrderedExecutorService
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.library.util.threading.ReturnableSingleThreadExecutor
import ai.belmetor.library.webview.configurations.WebViewConfigurationsHandler
import ai.belmetor.library.webview.configurations.WebViewConfigurationsProvider
import ai.belmetor.library.webview.configurations.WebViewConfigurationsStore
import ai.belmetor.library.tracking.UserStepsRecorder
import ai.belmetor.library.webview.dispatch.WebViewEventListener
import ai.belmetor.library.webview.interactions.UserInteractionsJSInterface
import ai.belmetor.library.webview.interactions.UserInteractionsWebViewInjector
import ai.belmetor.library.webview.networking.NetworkLogBridgeDelegate
import ai.belmetor.library.webview.networking.NetworkLogJsInterfaceBridge
import ai.belmetor.library.webview.networking.NetworkLogJsonMapper
import ai.belmetor.library.webview.networking.NetworkLogWebViewListener
import java.util.concurrent.Executor

/** The WebView feature's graph: executors, the listener registry, the configurations and the listeners. */
internal object WebViewServiceLocator {
    /**
     * Read from PoolProvider on every access rather than held here.
     */
    val orderedExecutor: OrderedExecutorService
        get() = PoolProvider.orderedExecutor

    /** One thread, so listeners see a WebView's events in the order they happened. */
    val dispatchExecutor: Executor by lazy { ReturnableSingleThreadExecutor("IBG-webview-dispatch") }

    /** WebView calls run on the main thread. */
    private val mainExecutor = Executor { PoolProvider.postMainThreadTask(it) }

    /**
     * One registry for all callers, created on first access.
     */
    val registry: Registry<WebViewEventListener> by lazy { WeakListenerRegistry() }

    /**
     * Private, so the store is reached only through the two typed properties below, and both
     * return this same instance.
     */
    private val configurationsStore by lazy { WebViewConfigurationsStore() }

    val webViewSettings: WebViewConfigurationsProvider
        get() = configurationsStore

    /**
     * The same store as webViewSettings, seen through the interface that applies new
     * configurations.
     */
    val webViewConfigurationsProvider: WebViewConfigurationsHandler
        get() = configurationsStore

    /**
     * Builds a new listener on each call. Its bridge takes the network-log processor from
     * NetworkInterceptionExternalServiceLocator and the JSON mapper, and its WebView work goes
     * through mainExecutor.
     */
    fun createNetworkLogJsInterface(): WebViewEventListener = NetworkLogWebViewListener(
        NetworkLogJsInterfaceBridge(
            NetworkLogBridgeDelegate(NetworkInterceptionExternalServiceLocator.getNetworkLogProcessor()),
            NetworkLogJsonMapper(),
        ),
        mainExecutor,
    )

    /**
     * The lambda gives the current view name, or an empty string when InstabugCore has none, so
     * the interface is never handed null from it. The injector registers the interface under
     * JS_INTERFACE_NAME.
     */
    fun createUserStepsTracker(): WebViewEventListener = UserInteractionsWebViewInjector(
        UserInteractionsJSInterface(
            CoreServiceLocator.getReproStepsProxy(),
            UserStepsRecorder.getInstance(),
        ) { InstabugCore.getCurrentView() ?: "" },
        mainExecutor,
        UserInteractionsJSInterface.JS_INTERFACE_NAME,
    )
}
