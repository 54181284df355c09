package ai.belmetor.library.webview.interactions

import ai.belmetor.library.model.TimeCapture
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.webview.dispatch.WebViewEventListenerAdapter

import android.graphics.Bitmap
import android.webkit.WebView

import java.util.concurrent.Executor

/**
 * Internal JavaScript injector for tracking user interactions and navigation
 * in WebViews.
 *
 * This injector automatically attaches a JavaScript bridge and injects a
 * tracking script into WebPages so user steps can be forwarded to the native
 * layer of the SDK.
 */
internal class UserInteractionsWebViewInjector(
    private val jsInterface: UserInteractionsJSInterface,
    private val mainExecutor: Executor,
    private val jsInterfaceName: String,
) : WebViewEventListenerAdapter() {

    /**
     * WebView methods must be called on the thread that owns the view, so every call is posted to
     * mainExecutor.
     */
    private fun attachJavascriptInterface(webView: WebView) {
        mainExecutor.execute { attachBridgeInternal(webView, this) }
    }

    private fun injectScript(webView: WebView) {
        // The script checks for window.UserStepsTracker at setup time
        mainExecutor.execute { evaluateUserInteractionScript(webView) }
    }

    /**
     * A bridge added during a load may not be visible to the page until a later load. Injecting on
     * both start and finish lets the script's guard complete navigation setup once the bridge
     * appears.
     */
    override fun onPageFinished(id: Long, view: WebView?, url: String?, timeCapture: TimeCapture) {
        if (view == null) return

        attachJavascriptInterface(view)
        injectScript(view)
    }

    override fun onLoadUrl(id: Long, webView: WebView, url: String?, headers: Map<String, String>?, timeCapture: TimeCapture) {
        attachJavascriptInterface(webView)
    }

    override fun onLoadUrl(id: Long, webView: WebView, url: String?, timeCapture: TimeCapture) {
        attachJavascriptInterface(webView)
    }

    /**
     * At page start the document is usually not complete yet, so the script waits for "load"
     * before creating the tracker.
     */
    override fun onPageStarted(id: Long, view: WebView?, url: String?, favicon: Bitmap?, timeCapture: TimeCapture) {
        view?.let { attachJavascriptInterface(it) }
        view?.let { injectScript(it) }
    }

    private companion object {
        /**
         * Attaches the JavaScript bridge to the WebView, unless JavaScript is disabled
         * or the bridge is already attached.
         */
        private fun attachBridgeInternal(webView: WebView, injector: UserInteractionsWebViewInjector) = runCatching {
            // Without JavaScript neither the bridge nor the script can run.
            if (!webView.settings.javaScriptEnabled) {
                BelmetorSDKLogger.w(
                    LOG_TAG,
                    "JavaScript is disabled, skipping bridge attaching.",
                )
                return@runCatching
            }

            // Read the bridge-attached flag safely through getTag()
            val isBridgeAttached = webView.getTag(1852619281) as? Boolean
            // The flag is stored per view, so the interface is added at most once per WebView. An
            // unset tag casts to null and leads to attaching.
            if (isBridgeAttached != true) {
                webView.addJavascriptInterface(injector.jsInterface, injector.jsInterfaceName)

                // Save the bridge-attached flag safely through setTag()
                webView.setTag(1852619281, true)
            }
        }

        /**
         * Returns without a warning; attachBridgeInternal already logs the disabled case.
         */
        private fun evaluateUserInteractionScript(webView: WebView) = runCatching {
            if (!webView.settings.javaScriptEnabled) {
                return@runCatching
            }

            // The result is ignored. Repeated evaluation is harmless because of the script's
            // global guard.
            webView.evaluateJavascript(UserInteractionsJSInterface.trackerScript(), null)
        }

        private const val LOG_TAG = "Belmetor-WebView"
    }
}
