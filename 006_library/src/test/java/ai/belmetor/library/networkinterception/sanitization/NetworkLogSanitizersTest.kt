/*
 * Runs network logs through the live processor and checks each sanitizing step. The steps are
 * masking, stripping the SDK's own token, the body size limit and the app's listener. The process
 * helper feeds one model to the processor and collects whatever reaches a registered receiver. The
 * config, the receiver registry and the static listener are shared, so every setting below stays
 * in force for the steps that follow it.
 */
package ai.belmetor.library.networkinterception.sanitization

import ai.belmetor.library.Belmetor
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogListener
import ai.belmetor.library.networkinterception.ExternalNetworkInterceptionConfig
import ai.belmetor.library.networkinterception.di.NetworkInterceptionServiceLocator
import ai.belmetor.library.networkinterception.dispatch.NetworkLogReceiver
import ai.belmetor.library.networkinterception.model.NetworkClient
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class NetworkLogSanitizersTest {
    /**
     * Filled by the receiver registered in the test and cleared by each process call.
     */
    private val created = mutableListOf<NetworkLogModel>()

    /**
     * Uses the same headers and body for both the request and the response, so one call can show
     * how each side is treated. It returns null when the processor delivers no log, and throws if
     * it delivers more than one.
     */
    private fun process(
        url: String,
        headers: Map<String, String>? = null,
        body: String? = null,
        client: Int = NetworkClient.OKHTTP,
    ): NetworkLogModel? {
        created.clear()
        val builder = NetworkLogModel.Builder(client, url)
            .setRequestBuilder(NetworkLogRequestModel.Builder().setHeaders(headers).setBody(body))
            .setResponseBuilder(NetworkLogResponseModel.Builder().setResponseCode(200).setHeaders(headers).setBody(body))
        // The builder is passed as both arguments.
        NetworkInterceptionServiceLocator.getNetworkLogProcessor().processNetworkLog(builder, builder)
        return created.singleOrNull()
    }

    @Test
    fun theChainMasksStripsCutsAndLetsTheAppChangeOrDropLogs() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        val config = NetworkInterceptionServiceLocator.getConfigurationProvider()
        // The registry stays in place for the rest of the test, so every later process call
        // reports through this receiver.
        NetworkInterceptionServiceLocator.getNetworkLogReceiverRegistry().addReceiver(object : NetworkLogReceiver {
            override fun onNetworkRequestStarted(reference: Any) {}
            override fun onNetworkLogCreated(reference: Any, model: NetworkLogModel) { created += model }
        })
        val secrets = mapOf("COOKIE" to "c", "X-Other" to "o")
        // Until the masking percentage is set, the headers come back unchanged.
        assertEquals("masking is off until the backend allows it", secrets, process("https://a.example/", secrets)!!.request!!.headers)
        config.setAutoMaskingFeatureAvailabilityPercentage(1.0)
        // Query keys match without regard to case: Token=t is masked, page=2 is kept, and only
        // COOKIE among the headers is masked, on both sides.
        process("https://a.example/p?Token=t&page=2", secrets)!!.let {
            assertEquals("https://a.example/p?Token=*****&page=2", it.url)
            assertEquals(mapOf("COOKIE" to "*****", "X-Other" to "o"), it.request!!.headers)
            assertEquals(mapOf("COOKIE" to "*****", "X-Other" to "o"), it.response!!.headers)
        }
        // The SDK switch overrides the backend percentage, which is still 1.0.
        config.isAutoMaskingSDKEnabled = false
        assertEquals(secrets, process("https://a.example/", secrets)!!.request!!.headers)
        config.isAutoMaskingSDKEnabled = true

        val own = "https://API.service.example/api/sdk/v3/x?application_token=t&a=1"
        // For this URL-connection log to the SDK's own host and path, the application_token pair
        // is removed, so only a=1 remains. The uppercase host is still handled.
        assertEquals("https://API.service.example/api/sdk/v3/x?a=1", process(own, client = NetworkClient.URL_CONNECTION)!!.url)
        val sub = "https://eu.api.service.example/x?application_token=t"
        // This URL differs from the one above in both host and path, and it is left untouched.
        assertEquals(sub, process(sub, client = NetworkClient.URL_CONNECTION)!!.url)

        // The limit is counted in UTF-8 bytes, not characters: éé is 4 bytes and is kept, while
        // ééa is 5 bytes and its body is replaced with a message.
        config.v2MaxAllowedBodySizeBytes = 4
        assertEquals("a body of the limit in UTF-8 bytes is kept", "éé", process("https://a.example/", body = "éé")!!.request!!.body)
        assertEquals("Body omitted due to its large size > 4 Bytes", process("https://a.example/", body = "ééa")!!.response!!.body)
        // With bodies turned off, both the request body and the response body become null, not a
        // message.
        config.isNetworkLogBodyEnabledBySDK = false
        process("https://a.example/", body = "b")!!.let { assertEquals(null to null, it.request!!.body to it.response!!.body) }
        config.isNetworkLogBodyEnabledBySDK = true

        // The listener stays set until it is replaced. Its changes are applied after masking, and
        // masking then runs again on its output.
        ExternalNetworkInterceptionConfig.networkLogListener = NetworkLogListener {
            it.copy(url = it.url + "&mine=1", requestHeaders = mapOf("Cookie" to "raw", "n" to 1), responseBody = "ok")
        }
        process("https://a.example/?q=1", mapOf("COOKIE" to "c"), "b")!!.let {
            assertEquals("https://a.example/?q=1&mine=1", it.url)
            // The non-string value 1 comes back as the string "1".
            assertEquals("the app's values are masked too", mapOf("Cookie" to "*****", "n" to "1"), it.request!!.headers)
            assertEquals("ok", it.response!!.body)
            assertTrue(it.userModified)
        }
        ExternalNetworkInterceptionConfig.networkLogListener = NetworkLogListener { it.copy(responseCode = 500) }
        process("https://a.example/")!!.let { assertEquals(500 to true, it.response!!.responseCode to it.userModified) }
        // A listener that returns null drops the log, so no log reaches the receiver.
        ExternalNetworkInterceptionConfig.networkLogListener = NetworkLogListener { null }
        assertNull(process("https://a.example/"))
        ExternalNetworkInterceptionConfig.networkLogListener = NetworkLogListener { it.copy(url = " ") }
        assertNull("a log without a URL is dropped", process("https://a.example/"))
        // An exception from the listener drops the log instead of passing it on unchanged.
        ExternalNetworkInterceptionConfig.networkLogListener = NetworkLogListener { error("app failure") }
        assertNull(process("https://a.example/"))
        // The throwing listener is still set, yet the log passes through with its URL unchanged,
        // so with manual sanitization off the listener is not applied.
        config.v2ManualSanitizationAvailable = false
        assertEquals("https://a.example/", process("https://a.example/")!!.url)
    }
}
