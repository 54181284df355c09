/*
 * Starts the SDK through Belmetor.build and checks the contexts from collection to sending. It
 * reads the persisted contexts.json, then the context item and the IBG-* headers of the
 * session_end envelope that BackendStandIn receives once the app goes to the background. The
 * session end is driven by advancing the main looper's clock.
 */
package ai.belmetor.core.contexts

import ai.belmetor.library.Belmetor
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.PhoenixProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import android.app.Activity
import android.os.Build
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(HostRunner::class)
@Config(application = PhoenixProcess::class)
class ContextsStartTest {
    @Test
    fun deviceContextsAreCollectedPersistedAndSentWithEnvelopes() {
        val app = RuntimeEnvironment.getApplication()
        Belmetor.build(app, TOKEN, SECRET)
        val file = File(app.filesDir, "belmetor/contexts/contexts.json")
        awaitUntil(message = "contexts.json") { file.exists() && JSONObject(file.readText()).has("device") }
        // Exactly these four blocks are on disk; session is not among them but appears in the
        // envelope below.
        assertEquals(setOf("app", "device", "os", "sdk"), JSONObject(file.readText()).keys().asSequence().toSet())

        // A session end: foreground, background past the 700 ms debounce and the 30 s grace.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        idleMain(700)
        idleMain(30_000)
        awaitUntil(message = "session end") { BackendStandIn.envelopes("/api/sdk/v4/session_end").isNotEmpty() }
        // Exactly one session_end envelope was sent.
        val envelope = BackendStandIn.envelopes("/api/sdk/v4/session_end").single()
        // The envelope carries a single item of type context, which holds the blocks as JSON.
        val contexts = JSONObject(envelope.items().single { it.type() == "context" }.text())
        val appBlock = contexts.getJSONObject("app")
        assertEquals(TOKEN, appBlock.getString("application_token"))
        assertEquals(app.packageName, appBlock.getString("bundle_id"))
        assertEquals("19.10.1", contexts.getJSONObject("sdk").getString("sdk_version"))
        val os = contexts.getJSONObject("os")
        assertEquals("android", os.getString("os"))
        assertEquals(Build.VERSION.SDK_INT.toString(), os.getString("os_version"))
        // The device name joins manufacturer and model with a space.
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", contexts.getJSONObject("device").getString("device"))
        // The session block names the same raw session id as the envelope header.
        assertEquals(envelope.header("IBG-RAW-SESSION-ID"), contexts.getJSONObject("session").getString("raw_session_id"))

        // The IBG-* headers carry the same contexts.
        assertEquals(TOKEN, envelope.header("IBG-APP-TOKEN"))
        assertEquals(appBlock.getString("app_version"), envelope.header("IBG-APP-VERSION"))
        assertEquals(Build.VERSION.SDK_INT.toString(), envelope.header("IBG-OS-VERSION"))
    }
}
