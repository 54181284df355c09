@file:TransformationClass

package ai.belmetor.library.webview.dispatch.util

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.transform.TransformationClass
import ai.belmetor.library.transform.TransformationMethod
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import ai.belmetor.library.webview.dispatch.BelmetorWebViewClient
import android.os.Build
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Below API 26 the client passes through unchanged. A client that is already a BelmetorWebViewClient
 * is returned as is, so repeated calls never nest wrappers. A null client is still wrapped.
 */
@TransformationMethod
fun wrapRNWebView(client: WebViewClient?): WebViewClient? =
    if (isSdkSupported()) {
        client as? BelmetorWebViewClient ?: BelmetorWebViewClient(client)
    } else {
        client
    }

@TransformationMethod
fun WebView.belmetorRNLoadUrl(url: String?) {
    // Inject tracker
    if (isSdkSupported()) {
        // A failure while installing the tracker is only reported and logged. It never stops the
        // real load below, which runs on every API level.
        runCatching {
            injectClient().onLoadUrl(this, url)
        }.onFailure {
            val errorMessage = constructErrorMessage(null, it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
        }
    }
    // Call the original function
    WebViewDelegator.loadUrl(this, url)
}

@TransformationMethod
fun WebView.belmetorRNLoadUrl(url: String?, additionalHttpHeaders: Map<String, String>?) {
    // Inject tracker
    if (isSdkSupported()) {
        runCatching {
            injectClient().onLoadUrlWithHeaders(this, url, additionalHttpHeaders)
        }.onFailure {
            val errorMessage = constructErrorMessage(null, it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
        }
    }
    // Call the original function
    WebViewDelegator.loadUrl(this, url, additionalHttpHeaders)
}

@TransformationMethod
fun WebView.belmetorRNPostUrl(url: String?, postData: ByteArray?) {
    // Inject tracker
    if (isSdkSupported()) {
        runCatching {
            injectClient().onPostUrl(this, url, postData)
        }.onFailure {
            val errorMessage = constructErrorMessage(null, it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
        }
    }
    // Call the original function
    WebViewDelegator.postUrl(this, url, postData)
}

@TransformationMethod
fun WebView.belmetorRNLoadData(data: String?, mimeType: String?, encoding: String?) {
    // Inject tracker
    if (isSdkSupported()) {
        runCatching {
            injectClient().onLoadData(this, data, mimeType, encoding)
        }.onFailure {
            val errorMessage = constructErrorMessage(null, it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
        }
    }
    // Call the original function
    WebViewDelegator.loadData(this, data, mimeType, encoding)
}

@TransformationMethod
fun WebView.belmetorRNLoadDataWithBaseURL(
    baseUrl: String?,
    data: String?,
    mimeType: String?,
    encoding: String?,
    historyUrl: String?,
) {
    // Inject tracker
    if (isSdkSupported()) {
        runCatching {
            // The tracker call takes no historyUrl; only the real load below receives it.
            injectClient().onLoadDataWithBaseUrl(this, baseUrl, data, mimeType, encoding)
        }.onFailure {
            val errorMessage = constructErrorMessage(null, it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
        }
    }
    // Call the original function
    WebViewDelegator.loadDataWithBaseURL(this, baseUrl, data, mimeType, encoding, historyUrl)
}

/**
 * Build.VERSION_CODES.O is API 26. WebView.getWebViewClient, read in injectClient, exists only
 * from that level, so every caller checks this first.
 */
private fun isSdkSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

/**
 * Swaps in a BelmetorWebViewClient at most once per WebView. Later calls find the installed wrapper
 * and reuse it, unless the app has since set another client, which then gets wrapped in turn.
 */
private fun WebView.injectClient(): BelmetorWebViewClient {
    val originalClient = webViewClient
    return (originalClient as? BelmetorWebViewClient)
        ?: BelmetorWebViewClient(originalClient)
            .also { this.webViewClient = it }
}
