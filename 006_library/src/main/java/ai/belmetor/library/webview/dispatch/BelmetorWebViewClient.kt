/*
 * Wraps a WebView's client so that the SDK sees loads and page events while the app's own client
 * keeps control of every answer. Every event is keyed by an id taken from the WebView's identity,
 * so listeners can group events per WebView object. Only loads, URL overriding, page start and
 * finish, errors and HTTP errors are dispatched; every other callback is forwarded unobserved.
 * Each dispatch happens before the delegate runs, and URL overriding also reports a second event
 * afterwards that carries the decision.
 */
package ai.belmetor.library.webview.dispatch

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Message
import android.view.KeyEvent
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The client the SDK installs on a WebView: it reports the WebView's loads and the client callbacks
 * to [WebViewEventDispatcher] and forwards every callback to the app's client, [delegate] (the
 * platform's default behaviour when the app set none).
 */
class BelmetorWebViewClient(var delegate: WebViewClient?) : WebViewClient() {

    /**
     * A null view maps to 0L. Otherwise the id is System.identityHashCode, which stays the same
     * for one WebView object, so all of its events share an id.
     */
    private fun WebView?.eventId(): Long = this?.let { System.identityHashCode(it).toLong() } ?: 0L

    /**
     * Only reports the call to the dispatcher; it makes no WebView call itself. WebViewDelegator
     * holds the platform call for each of these load methods.
     */
    fun onLoadUrl(webView: WebView, url: String?) {
        WebViewEventDispatcher.dispatchOnLoadUrl(webView.eventId(), webView, url)
    }

    /**
     * Same as onLoadUrl, with the extra headers passed through as given, null included.
     */
    fun onLoadUrlWithHeaders(webView: WebView, url: String?, headers: Map<String, String>?) {
        WebViewEventDispatcher.dispatchOnLoadUrlWithHeaders(webView.eventId(), webView, url, headers)
    }

    /**
     * The post body is handed to listeners unchanged.
     */
    fun onPostUrl(webView: WebView, url: String?, postData: ByteArray?) {
        WebViewEventDispatcher.dispatchOnPostUrl(webView.eventId(), webView, url, postData)
    }

    /**
     * The data, MIME type and encoding are dropped, so listeners learn only that a data load
     * happened on this WebView.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onLoadData(webView: WebView, data: String?, mimeType: String?, encoding: String?) {
        WebViewEventDispatcher.dispatchOnLoadData(webView.eventId(), webView)
    }

    /**
     * The base URL and the data are dropped as well; only the WebView and its id are reported.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onLoadDataWithBaseUrl(webView: WebView, baseUrl: String?, data: String?, mimeType: String?, encoding: String?) {
        WebViewEventDispatcher.dispatchOnLoadDataWithBaseUrl(webView.eventId(), webView)
    }

    /**
     * Started is reported before the app's client decides and Ended after it, with the answer, so
     * listeners can bracket the decision.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        WebViewEventDispatcher.dispatchShouldOverrideUrlLoadingStarted(view.eventId(), view, request)
        // With no app client, the platform default gives the answer.
        val override = delegate?.shouldOverrideUrlLoading(view, request) ?: super.shouldOverrideUrlLoading(view, request)
        WebViewEventDispatcher.dispatchShouldOverrideUrlLoadingEnded(view.eventId(), view, request, override)
        return override
    }

    /**
     * This deprecated String overload is forwarded only and is not dispatched.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
        delegate?.shouldOverrideUrlLoading(view, url) ?: super.shouldOverrideUrlLoading(view, url)

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        WebViewEventDispatcher.dispatchOnPageStarted(view.eventId(), view, url, favicon)
        // The delegate's call returns Unit, which is never null, so super runs only when no app
        // client is set. The same pattern holds for every Unit callback below.
        delegate?.onPageStarted(view, url, favicon) ?: super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        WebViewEventDispatcher.dispatchOnPageFinished(view.eventId(), view, url)
        delegate?.onPageFinished(view, url) ?: super.onPageFinished(view, url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        WebViewEventDispatcher.dispatchOnReceivedError(view.eventId(), view, request, error)
        delegate?.onReceivedError(view, request, error) ?: super.onReceivedError(view, request, error)
    }

    /**
     * Only the request-based overload above is dispatched; this one is forwarded unobserved.
     */
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        delegate?.onReceivedError(view, errorCode, description, failingUrl)
            ?: super.onReceivedError(view, errorCode, description, failingUrl)
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        WebViewEventDispatcher.dispatchOnReceivedHttpError(view.eventId(), view, request, errorResponse)
        delegate?.onReceivedHttpError(view, request, errorResponse) ?: super.onReceivedHttpError(view, request, errorResponse)
    }

    /**
     * Forwarded only, like the rest of the callbacks from here on.
     */
    override fun onLoadResource(view: WebView?, url: String?) {
        delegate?.onLoadResource(view, url) ?: super.onLoadResource(view, url)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        delegate?.onPageCommitVisible(view, url) ?: super.onPageCommitVisible(view, url)
    }

    /**
     * Whatever the app's client returns is passed back unchanged, null included, which lets the
     * WebView load the resource itself; super answers only when no app client is set.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val client = delegate ?: return super.shouldInterceptRequest(view, request)
        return client.shouldInterceptRequest(view, request)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        val client = delegate ?: return super.shouldInterceptRequest(view, url)
        return client.shouldInterceptRequest(view, url)
    }

    @Deprecated("Deprecated in Java")
    override fun onTooManyRedirects(view: WebView?, cancelMsg: Message?, continueMsg: Message?) {
        delegate?.onTooManyRedirects(view, cancelMsg, continueMsg) ?: super.onTooManyRedirects(view, cancelMsg, continueMsg)
    }

    override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
        delegate?.onFormResubmission(view, dontResend, resend) ?: super.onFormResubmission(view, dontResend, resend)
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        delegate?.doUpdateVisitedHistory(view, url, isReload) ?: super.doUpdateVisitedHistory(view, url, isReload)
    }

    /**
     * SSL errors go straight to the app's client; with none set, the platform default decides what
     * to do with the handler.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        delegate?.onReceivedSslError(view, handler, error) ?: super.onReceivedSslError(view, handler, error)
    }

    override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
        delegate?.onReceivedClientCertRequest(view, request) ?: super.onReceivedClientCertRequest(view, request)
    }

    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
        delegate?.onReceivedHttpAuthRequest(view, handler, host, realm) ?: super.onReceivedHttpAuthRequest(view, handler, host, realm)
    }

    /**
     * For the Boolean callbacks the app's answer is returned as is; the platform default answers
     * only when no client is set.
     */
    override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean =
        delegate?.shouldOverrideKeyEvent(view, event) ?: super.shouldOverrideKeyEvent(view, event)

    override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
        delegate?.onUnhandledKeyEvent(view, event) ?: super.onUnhandledKeyEvent(view, event)
    }

    override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
        delegate?.onScaleChanged(view, oldScale, newScale) ?: super.onScaleChanged(view, oldScale, newScale)
    }

    override fun onReceivedLoginRequest(view: WebView?, realm: String?, account: String?, args: String?) {
        delegate?.onReceivedLoginRequest(view, realm, account, args) ?: super.onReceivedLoginRequest(view, realm, account, args)
    }

    /**
     * The app's answer tells the platform whether the app handled the lost render process.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean =
        delegate?.onRenderProcessGone(view, detail) ?: super.onRenderProcessGone(view, detail)

    override fun onSafeBrowsingHit(view: WebView?, request: WebResourceRequest?, threatType: Int, callback: SafeBrowsingResponse?) {
        delegate?.onSafeBrowsingHit(view, request, threatType, callback) ?: super.onSafeBrowsingHit(view, request, threatType, callback)
    }
}
