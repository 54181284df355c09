/*
 * Each callback carries the id that BelmetorWebViewClient derives from the WebView's identity, 0
 * for a null view, together with a TimeCapture. Calls the app makes on a WebView (load, post) take
 * a non-null WebView, while client callbacks take a nullable one, as the platform passes them.
 */
package ai.belmetor.library.webview.dispatch

import ai.belmetor.library.model.TimeCapture
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/** Receives the WebView calls and client callbacks that [WebViewEventDispatcher] fans out. */
interface WebViewEventListener {
    fun onLoadUrl(id: Long, webView: WebView, url: String?, timeCapture: TimeCapture)

    /**
     * The loadUrl form that takes extra HTTP headers.
     */
    fun onLoadUrl(id: Long, webView: WebView, url: String?, headers: Map<String, String>?, timeCapture: TimeCapture)

    fun onPostUrl(id: Long, webView: WebView, url: String?, postData: ByteArray?, timeCapture: TimeCapture)

    /**
     * No data, MIME type or encoding arrives here, only the fact that the load happened.
     */
    fun onLoadData(id: Long, webView: WebView, timeCapture: TimeCapture)

    fun onLoadDataWithBaseUrl(id: Long, webView: WebView, timeCapture: TimeCapture)

    fun shouldOverrideUrlLoadingStarted(id: Long, view: WebView?, request: WebResourceRequest?, timeCapture: TimeCapture)

    /**
     * override is the answer of the app's client, or of the platform default when the app set no
     * client.
     */
    fun shouldOverrideUrlLoadingEnded(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        override: Boolean,
        timeCapture: TimeCapture,
    )

    fun onPageStarted(id: Long, view: WebView?, url: String?, favicon: Bitmap?, timeCapture: TimeCapture)

    fun onPageFinished(id: Long, view: WebView?, url: String?, timeCapture: TimeCapture)

    fun onReceivedError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
        timeCapture: TimeCapture,
    )

    fun onReceivedHttpError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
        timeCapture: TimeCapture,
    )
}
