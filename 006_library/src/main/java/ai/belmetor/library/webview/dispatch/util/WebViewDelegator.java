package ai.belmetor.library.webview.dispatch.util;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * Makes the WebView calls that the transformation methods stand in for, with the arguments as given;
 * the bytecode plugin leaves this class untouched, so these are the platform's own calls.
 */
public final class WebViewDelegator {
    private WebViewDelegator() {
    }

    public static void setWebViewClient(WebView webView, WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public static void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    public static void loadUrl(WebView webView, String url, Map<String, String> additionalHttpHeaders) {
        webView.loadUrl(url, additionalHttpHeaders);
    }

    public static void postUrl(WebView webView, String url, byte[] postData) {
        webView.postUrl(url, postData);
    }

    public static void loadData(WebView webView, String data, String mimeType, String encoding) {
        webView.loadData(data, mimeType, encoding);
    }

    public static void loadDataWithBaseURL(
            WebView webView,
            String baseUrl,
            String data,
            String mimeType,
            String encoding,
            String historyUrl
    ) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
