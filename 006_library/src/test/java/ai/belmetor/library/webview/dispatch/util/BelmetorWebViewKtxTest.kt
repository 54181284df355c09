/*
 * These tests cover the web view integration after the SDK is built with web view steps and
 * network logs enabled. belmetorSetWebViewClient installs one BelmetorWebViewClient that wraps the
 * app's client, reuses it on later calls and only swaps its delegate. A page load then attaches
 * the UserStepsTracker and network_log bridges and evaluates a script. A step sent through the
 * bridge reaches both the user steps store and the repro steps. The network monitor script runs
 * under node against a local echo server, and its messages are fed to the bridge so they land in
 * the launch's network logs.
 */
package ai.belmetor.library.webview.dispatch.util

import ai.belmetor.library.Belmetor
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.library.webview.di.WebViewServiceLocator
import ai.belmetor.library.webview.dispatch.BelmetorWebViewClient
import ai.belmetor.library.webview.interactions.UserInteractionsJSInterface
import ai.belmetor.library.webview.networking.NetworkLogJsInterfaceBridge
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.EchoServer
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.authoriseReproSteps
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.launchNetworkLogs
import ai.belmetor.testing.launchNetworkLogsDirectory
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class BelmetorWebViewKtxTest {
    /** Runs the network monitor script under node as a page would, fetching [url]; what it sent to the bridge. */
    private fun pageMessages(url: String): List<String> {
        // The script makes the global object act as window and replaces the page bridge with one
        // that collects each message, and each failure prefixed "failed:", into an array printed
        // as JSON.
        val js = """globalThis.window = globalThis; const sent = [];
            window.network_log = { onLogReceived: m => sent.push(m), onLogFailed: m => sent.push('failed:' + m) };
            ${NetworkLogJsInterfaceBridge.getNetworkMonitorScript()}
            fetch('$url', { method: 'POST', body: 'q=1' }).then(r => r.text()).then(() => console.log(JSON.stringify(sent)));"""
        // Stderr is merged into stdout, so a script error makes the JSONArray parse below fail.
        val node = ProcessBuilder("node", "-e", js).redirectErrorStream(true).start()
        assertTrue(node.waitFor(20, TimeUnit.SECONDS))
        val out = node.inputStream.bufferedReader().readText().trim()
        return JSONArray(out).let { a -> (0 until a.length()).map(a::getString) }
    }

    @Test
    fun theClientIsInstalledAndTheBridgesStepsAndNetworkLogsArrive() {
        val app = RuntimeEnvironment.getApplication()
        BackendStandIn.setLegacyFeatures("""{"webviews":{"enabled":true,"usersteps":true,"network_logs":true}}""")
        val fetched = CountDownLatch(1)
        // The subscription is made before build so the Fetched event is not missed.
        IBGCoreEventSubscriber.subscribe { if (it === IBGSdkCoreEvent.Features.Fetched) fetched.countDown() }
        Belmetor.build(app, TOKEN, SECRET)
        awaitUntil(message = "the features and the logs store") { fetched.count == 0L && launchNetworkLogsDirectory(app).exists() }
        // get() blocks until an empty task queued on the web view lifecycle lane has run.
        PoolProvider.orderedExecutor.submit("webview-lifecycle-ops-exec") {}.get()
        Belmetor.setWebViewUserStepsEnabled(true)
        Belmetor.setWebViewNetworkLogsEnabled(true)
        // Each of the two setters above adds one listener to the registry.
        awaitUntil(message = "both web view listeners") { WebViewServiceLocator.registry.listeners.count() == 2 }
        // Repro steps are authorised so the tap below is recorded as a repro step too.
        authoriseReproSteps()

        val finished = mutableListOf<String?>()
        val appClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) { finished += url }
        }
        val webView = WebView(app).apply { settings.javaScriptEnabled = true }
        webView.belmetorSetWebViewClient(appClient)
        val installed = webView.webViewClient as BelmetorWebViewClient
        assertSame(appClient, installed.delegate)
        // Passing null keeps the installed wrapper and only clears its delegate.
        webView.belmetorSetWebViewClient(null)
        assertSame("the installed client is reused", installed, webView.webViewClient)
        assertNull(installed.delegate)
        webView.belmetorSetWebViewClient(appClient)
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.belmetorLoadUrl("https://shop.example/")
        assertEquals("https://shop.example/", shadowOf(webView).lastLoadedUrl)
        // The wait covers the app's client seeing exactly one finished page, both bridges being
        // registered, and a script having been evaluated in the view.
        awaitUntil(message = "both bridges attached and a script run") {
            finished == listOf("https://shop.example/") &&
                shadowOf(webView).getJavascriptInterface("UserStepsTracker") != null &&
                shadowOf(webView).getJavascriptInterface("network_log") != null &&
                shadowOf(webView).lastEvaluatedJavascript != null
        }

        val steps = shadowOf(webView).getJavascriptInterface("UserStepsTracker") as UserInteractionsJSInterface
        // By name, as the page's script calls it through the bridge.
        steps.javaClass.getMethod("handleUserStep", String::class.java, String::class.java, Long::class.java, String::class.java)
            .invoke(steps, "TAP", "Buy", 1_000L, "Shop")
        val step = CoreServiceLocator.getUserStepsStore().getUserSteps().last()
        val message = step.message.orEmpty()
        // The bridge passes the step type and timestamp through unchanged.
        assertEquals("TAP" to 1_000L, step.type to step.timeStamp)
        // The message text starts with "Tap on Buy in " and ends with " - Shop"; the text between
        // them is not checked.
        assertTrue(message, message.startsWith("Tap on Buy in ") && message.endsWith(" - Shop"))
        awaitUntil(message = "the repro step") {
            CoreServiceLocator.getReproStepsProxy().fetch().any { it.stepType == "TAP" && it.view == "Buy" }
        }

        val rnClient = WebViewClient()
        val wrapped = wrapRNWebView(rnClient) as BelmetorWebViewClient
        assertSame(rnClient, wrapped.delegate)
        // Wrapping an already wrapped client returns the same instance, so no second layer is
        // added.
        assertSame(wrapped, wrapRNWebView(wrapped))
        val rnView = WebView(app).apply { webViewClient = rnClient } // a device's WebView always has a client
        // The RN load wraps the view's existing client before loading.
        rnView.belmetorRNLoadUrl("https://rn.example/")
        assertSame(rnClient, (rnView.webViewClient as BelmetorWebViewClient).delegate)
        assertEquals("https://rn.example/", shadowOf(rnView).lastLoadedUrl)

        val bridge = shadowOf(webView).getJavascriptInterface("network_log") as NetworkLogJsInterfaceBridge
        // The script runs a real POST fetch to the echo server, and each message it produced is
        // then handed to the bridge as the page would.
        EchoServer().use { server ->
            val messages = pageMessages(server.url("/cart"))
            messages.forEach(bridge::onLogReceived)
            // The test waits for an empty task on the network logs store lane before reading the
            // stored logs.
            PoolProvider.orderedExecutor.submit("dh-network-logs-store-exec") {}.get()
            val log = launchNetworkLogs(app).single()
            assertEquals(server.url("/cart"), log.getString("url"))
            assertEquals("POST", log.getString("method"))
            assertEquals("q=1", log.getString("request"))
            assertEquals(200, log.getInt("status"))
            assertEquals("echo:q=1", log.getString("response"))
            // This single log carries the request and the echoed response, with log_source 0.
            assertEquals(0, log.getInt("log_source"))
        }
    }
}
