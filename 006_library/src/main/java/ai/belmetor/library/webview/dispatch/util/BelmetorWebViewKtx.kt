/*
 * Replacement versions of WebView calls, marked for transformation, that keep a
 * BelmetorWebViewClient in front of the app's client. They tell that wrapper about each load
 * before the real WebView method runs through WebViewDelegator. All of the wrapping is limited to
 * Android 8.0 (API 26) and later, where WebView.getWebViewClient exists; below that, the app's
 * arguments go straight to the delegator. ensureBelmetorWebViewClient is the shared step that
 * wraps the current client once and reuses the wrapper afterwards.
 */
@file:TransformationClass

package ai.belmetor.library.webview.dispatch.util

import ai.belmetor.library.transform.TransformationClass
import ai.belmetor.library.transform.TransformationMethod
import ai.belmetor.library.webview.dispatch.BelmetorWebViewClient
import android.os.Build
import android.webkit.WebView
import android.webkit.WebViewClient

@TransformationMethod
fun WebView.belmetorSetWebViewClient(client: WebViewClient?) {
    // From Android 8.0 on, we're setting our WebViewClient as the actual WebViewClient and
    // delegating to the one passed by the app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        (webViewClient as? BelmetorWebViewClient)?.apply {
            // When a wrapper is already installed, only its delegate is swapped, so repeated calls
            // never stack wrappers; a null client leaves the wrapper in place with a null
            // delegate.
            delegate = client
        } ?: run {
            // Reached only when the current client is not a BelmetorWebViewClient, because apply
            // returns the non-null wrapper in every other case.
            WebViewDelegator.setWebViewClient(this, BelmetorWebViewClient(client))
        }
    } else {
        WebViewDelegator.setWebViewClient(this, client)
    }
}

@TransformationMethod
fun WebView.belmetorLoadUrl(url: String?) {
    // Notify the Belmetor client before the actual load is delegated
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val webViewClient = ensureBelmetorWebViewClient(this)
        webViewClient.onLoadUrl(this, url)
    }
    WebViewDelegator.loadUrl(this, url)
}

@TransformationMethod
fun WebView.belmetorLoadUrl(url: String?, additionalHttpHeaders: Map<String, String>?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val webViewClient = ensureBelmetorWebViewClient(this)
        webViewClient.onLoadUrlWithHeaders(this, url, additionalHttpHeaders)
    }
    WebViewDelegator.loadUrl(this, url, additionalHttpHeaders)
}

@TransformationMethod
fun WebView.belmetorPostUrl(url: String?, postData: ByteArray?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val webViewClient = ensureBelmetorWebViewClient(this)
        webViewClient.onPostUrl(this, url, postData)
    }
    WebViewDelegator.postUrl(this, url, postData)
}

@TransformationMethod
fun WebView.belmetorLoadData(data: String?, mimeType: String?, encoding: String?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val webViewClient = ensureBelmetorWebViewClient(this)
        webViewClient.onLoadData(this, data, mimeType, encoding)
    }
    WebViewDelegator.loadData(this, data, mimeType, encoding)
}

@TransformationMethod
fun WebView.belmetorLoadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val webViewClient = ensureBelmetorWebViewClient(this)
        // historyUrl is handed only to the delegator; the client is told about the other values.
        webViewClient.onLoadDataWithBaseUrl(this, baseUrl, data, mimeType, encoding)
    }
    WebViewDelegator.loadDataWithBaseURL(this, baseUrl, data, mimeType, encoding, historyUrl)
}

// Returns the installed BelmetorWebViewClient, wrapping and installing the current client if needed
private fun ensureBelmetorWebViewClient(webView: WebView): BelmetorWebViewClient {
    val currentClient = webView.webViewClient

    // The type check makes repeated calls idempotent: a later call finds the wrapper it installed
    // earlier and returns it unchanged.
    return if (currentClient is BelmetorWebViewClient) {
        currentClient
    } else {
        BelmetorWebViewClient(currentClient).also {
            // Installed through the WebView's own setter, so from then on the wrapper receives the
            // WebView callbacks in place of the original client.
            webView.webViewClient = it
        }
    }
}
