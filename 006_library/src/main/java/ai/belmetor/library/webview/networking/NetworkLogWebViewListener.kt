/*
 * Makes sure a JavaScript interface bridge is registered on a WebView at each loading and client
 * callback, and evaluates a network-monitoring script once a page finishes loading. Every callback
 * only posts work to the supplied main executor, so the WebView calls run there rather than on the
 * thread that reported the event. Both steps check the view's settings first and do nothing when
 * JavaScript is disabled. Any Throwable raised while attaching or injecting is caught and dropped,
 * so a failure never reaches the caller.
 */
package ai.belmetor.library.webview.networking

import ai.belmetor.library.model.TimeCapture
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.webview.dispatch.WebViewEventListenerAdapter

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import java.util.concurrent.Executor

/**
 * Pages reach jsInterfaceBridge under the global name jsInterfaceName, which is network_log unless
 * a caller passes another.
 */
internal class NetworkLogWebViewListener(
    private val jsInterfaceBridge: NetworkLogJsInterfaceBridge,
    private val mainExecutor: Executor,
    private val jsInterfaceName: String = "network_log"
) : WebViewEventListenerAdapter() {

    override fun onLoadUrl(
        id: Long,
        webView: WebView,
        url: String?,
        timeCapture: TimeCapture
    ) {
        // The bridge is attached as soon as a load is requested, because an object added with
        // addJavascriptInterface is only visible to pages loaded after it was added.
        webView.attachBridgeIfNeeded()
    }

    override fun onLoadUrl(
        id: Long,
        webView: WebView,
        url: String?,
        headers: Map<String, String>?,
        timeCapture: TimeCapture
    ) {
        webView.attachBridgeIfNeeded()
    }

    override fun onPostUrl(
        id: Long,
        webView: WebView,
        url: String?,
        postData: ByteArray?,
        timeCapture: TimeCapture
    ) {
        webView.attachBridgeIfNeeded()
    }

    override fun onLoadData(
        id: Long,
        webView: WebView,
        timeCapture: TimeCapture
    ) {
        webView.attachBridgeIfNeeded()
    }

    override fun onLoadDataWithBaseUrl(
        id: Long,
        webView: WebView,
        timeCapture: TimeCapture
    ) {
        webView.attachBridgeIfNeeded()
    }

    override fun shouldOverrideUrlLoadingStarted(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        timeCapture: TimeCapture
    ) {
        // Client callbacks may pass a null view, and the safe call then skips attaching without
        // any error.
        view?.attachBridgeIfNeeded()
    }

    override fun shouldOverrideUrlLoadingEnded(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        override: Boolean,
        timeCapture: TimeCapture
    ) {
        // Attaching is repeated at every callback, and re-adding an interface under the same name
        // replaces the earlier registration instead of adding a second one.
        view?.attachBridgeIfNeeded()
    }

    override fun onPageStarted(
        id: Long,
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
        timeCapture: TimeCapture
    ) {
        view?.attachBridgeIfNeeded()
    }

    override fun onPageFinished(
        id: Long,
        view: WebView?,
        url: String?,
        timeCapture: TimeCapture
    ) {
        // Both tasks are posted to mainExecutor with attaching first, and the script is evaluated
        // only once the page has finished, so it runs in the loaded document.
        view?.attachBridgeIfNeeded()
        view?.injectNetworkScript()
    }

    override fun onReceivedError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
        timeCapture: TimeCapture
    ) {
        view?.attachBridgeIfNeeded()
    }

    override fun onReceivedHttpError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
        timeCapture: TimeCapture
    ) {
        view?.attachBridgeIfNeeded()
    }

    /**
     * Attaches the JS interface bridge on the main executor when JavaScript is enabled.
     */
    private fun WebView.attachBridgeIfNeeded() {
        // The JavaScript check and the registration run later on mainExecutor, while this method
        // returns at once.
        mainExecutor.execute {
            try {
                // With JavaScript off the interface could not be reached, so only a warning is
                // logged.
                if (settings.javaScriptEnabled.not()) {
                    BelmetorSDKLogger.w(
                        "Belmetor-WebView",
                        "JavaScript is disabled, skipping bridge attaching."
                    )
                    return@execute
                }
                addJavascriptInterface(jsInterfaceBridge, jsInterfaceName)
            } catch (e: Throwable) {
                // All errors caught here are swallowed.
            }
        }
    }

    /**
     * Evaluates the network logging script on the main executor when JavaScript is enabled.
     */
    private fun WebView.injectNetworkScript() {
        mainExecutor.execute {
            try {
                if (settings.javaScriptEnabled.not()) return@execute
                // The null callback means any value the script returns is discarded.
                evaluateJavascript(
                    NetworkLogJsInterfaceBridge.getNetworkMonitorScript(),
                    null
                )
            } catch (e: Throwable) {
                // Ignore
            }
        }
    }
}
