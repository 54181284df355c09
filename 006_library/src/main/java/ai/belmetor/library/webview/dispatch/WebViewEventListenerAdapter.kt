/*
 * Gives WebViewEventListener implementations empty bodies for the post, data-load, URL-override
 * and error callbacks, so a subclass overrides only the events it needs. onLoadUrl, onPageStarted
 * and onPageFinished are not overridden here and keep whatever the interface declares for them.
 */
package ai.belmetor.library.webview.dispatch

import ai.belmetor.library.model.TimeCapture
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

abstract class WebViewEventListenerAdapter : WebViewEventListener {

    override fun onPostUrl(id: Long, webView: WebView, url: String?, postData: ByteArray?, timeCapture: TimeCapture) {
        // no-op
    }

    override fun onLoadData(id: Long, webView: WebView, timeCapture: TimeCapture) {
        // no-op
    }

    override fun onLoadDataWithBaseUrl(id: Long, webView: WebView, timeCapture: TimeCapture) {
        // no-op
    }

    override fun shouldOverrideUrlLoadingStarted(id: Long, view: WebView?, request: WebResourceRequest?, timeCapture: TimeCapture) {
        // no-op
    }

    /**
     * Started and ended are separate no-ops, so a subclass that needs both ends of a URL-override
     * decision must override both of them.
     */
    override fun shouldOverrideUrlLoadingEnded(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        override: Boolean,
        timeCapture: TimeCapture,
    ) {
        // no-op
    }

    override fun onReceivedError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
        timeCapture: TimeCapture,
    ) {
        // no-op
    }

    /**
     * HTTP error responses get their own no-op apart from onReceivedError, so handling one kind of
     * failure does not cover the other.
     */
    override fun onReceivedHttpError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
        timeCapture: TimeCapture,
    ) {
        // no-op
    }
}
