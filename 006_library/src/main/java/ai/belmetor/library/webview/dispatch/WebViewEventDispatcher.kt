/*
 * Fans WebView events out to every registered WebViewEventListener on a background executor. Each
 * public dispatch method is called with an id, the WebView and the event's arguments. It builds a
 * TimeCapture on the calling thread and then queues one task that invokes the matching listener
 * callback. The listener collection and the executor are both fetched from WebViewServiceLocator
 * on each use, so neither is cached here. Inside a task, retrieveAndRun calls the listeners one
 * after another while holding a lock, so the callbacks for one event never overlap each other.
 */
package ai.belmetor.library.webview.dispatch

import ai.belmetor.library.model.TimeCapture
import ai.belmetor.library.webview.di.WebViewServiceLocator
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.util.concurrent.Executor

internal object WebViewEventDispatcher {

    /**
     * Read from the registry on every access, so listeners added or removed later are seen by the
     * next event task that runs.
     */
    private val eventListeners: Iterable<WebViewEventListener>
        get() = WebViewServiceLocator.registry.listeners

    /**
     * Looked up on each dispatch rather than stored, so whatever executor the locator holds at
     * call time is the one used.
     */
    private val executor: Executor
        get() = WebViewServiceLocator.dispatchExecutor

    @JvmStatic
    fun dispatchOnLoadUrl(
        id: Long,
        webView: WebView,
        url: String?,
    ) {
        // Created before the task is queued, so it is made at call time rather than when the
        // executor reaches the task; the same object is handed to every listener for this event.
        val timeCapture = TimeCapture()
        executor.execute {
            eventListeners.retrieveAndRun { it.onLoadUrl(id, webView, url, timeCapture) }
        }
    }

    @JvmStatic
    fun dispatchOnLoadUrlWithHeaders(
        id: Long,
        webView: WebView,
        url: String?,
        headers: Map<String, String>?,
    ) {
        val timeCapture = TimeCapture()
        executor.execute {
            // Goes to the onLoadUrl overload that also takes the headers map, which may be null.
            eventListeners.retrieveAndRun { it.onLoadUrl(id, webView, url, headers, timeCapture) }
        }
    }

    @JvmStatic
    fun dispatchOnPostUrl(id: Long, webView: WebView, url: String?, postData: ByteArray?) {
        val timeCapture = TimeCapture()
        executor.execute {
            eventListeners.retrieveAndRun {
                it.onPostUrl(id, webView, url, postData, timeCapture)
            }
        }
    }

    @JvmStatic
    fun dispatchOnLoadData(id: Long, webView: WebView) {
        val timeCapture = TimeCapture()
        executor.execute {
            eventListeners.retrieveAndRun { it.onLoadData(id, webView, timeCapture) }
        }
    }

    @JvmStatic
    fun dispatchOnLoadDataWithBaseUrl(id: Long, webView: WebView) {
        val timeCapture = TimeCapture()
        executor.execute {
            eventListeners.retrieveAndRun { it.onLoadDataWithBaseUrl(id, webView, timeCapture) }
        }
    }

    @JvmStatic
    fun dispatchShouldOverrideUrlLoadingStarted(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
    ) {
        val timeCapture = TimeCapture()
        executor.execute {
            eventListeners.retrieveAndRun {
                it.shouldOverrideUrlLoadingStarted(id, view, request, timeCapture)
            }
        }
    }

    @JvmStatic
    fun dispatchShouldOverrideUrlLoadingEnded(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        override: Boolean,
    ) {
        val timeCapture = TimeCapture()
        executor.execute {
            eventListeners.retrieveAndRun {
                it.shouldOverrideUrlLoadingEnded(id, view, request, override, timeCapture)
            }
        }
    }

    @JvmStatic
    fun dispatchOnPageStarted(id: Long, view: WebView?, url: String?, favicon: Bitmap?) {
        val timeCapture = TimeCapture()
        executor.execute {
            eventListeners.retrieveAndRun { it.onPageStarted(id, view, url, favicon, timeCapture) }
        }
    }

    @JvmStatic
    fun dispatchOnPageFinished(id: Long, view: WebView?, url: String?) {
        val timeCapture = TimeCapture()
        executor.execute {
            eventListeners.retrieveAndRun { it.onPageFinished(id, view, url, timeCapture) }
        }
    }

    @JvmStatic
    fun dispatchOnReceivedError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        val timeCapture = TimeCapture()
        executor.execute {
            eventListeners.retrieveAndRun {
                it.onReceivedError(id, view, request, error, timeCapture)
            }
        }
    }

    @JvmStatic
    fun dispatchOnReceivedHttpError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        val timeCapture = TimeCapture()
        executor.execute {
            eventListeners.retrieveAndRun {
                it.onReceivedHttpError(id, view, request, errorResponse, timeCapture)
            }
        }
    }

    /**
     * Holds the receiver's monitor while each listener in the registry's collection is called in
     * iteration order. If one listener throws, the remaining listeners are skipped for that event
     * and the exception escapes into the executor task.
     */
    private inline fun Iterable<WebViewEventListener>.retrieveAndRun(
        crossinline runnable: (WebViewEventListener) -> Unit,
    ) {
        synchronized(this) { eventListeners.forEach { runnable(it) } }
    }
}
