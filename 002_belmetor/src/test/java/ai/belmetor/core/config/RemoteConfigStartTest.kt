/*
 * Starts the SDK through Belmetor.build against BackendStandIn and follows one config through its
 * life. The first fetch caches the body and its meta, a wake-up after the TTL revalidates with the
 * ETag, and runtime overrides set through the control surface are written for the next process.
 * Each step waits for the file it expects, because the work runs on the SDK's own threads.
 */
package ai.belmetor.core.config

import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.library.Belmetor
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.PhoenixProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import ai.belmetor.testing.setOnline
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(HostRunner::class)
@Config(application = PhoenixProcess::class)
class RemoteConfigStartTest {
    /**
     * ttl is in microseconds: 60 000 000 is 60 s.
     */
    private val features = """{"ttl":60000000,"ops_coordinator":{"screen_off_enabled":false}}"""

    /**
     * Every request to the features path, whatever its status.
     */
    private fun fetches() = BackendStandIn.requests().filter { it.path() == "/api/sdk/v4/features" }

    @Test
    fun configIsFetchedCachedRevalidatedAndRuntimeOverridesPersisted() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(app.filesDir, "belmetor/config")
        val meta = File(dir, "config.meta.json")
        BackendStandIn.setFeatures(features)
        Belmetor.build(app, TOKEN, SECRET)

        // The start fetches the signed config (the stand-in answers 401 to a bad signature) and caches body and ETag.
        awaitUntil(message = "cached config") { meta.exists() }
        val first = fetches().single()
        assertEquals(200, first.status())
        // The query carries only the token.
        assertEquals("application_token=$TOKEN", first.query())
        assertNull(first.header("If-None-Match"))
        assertEquals(features, File(dir, "config.json").readText())
        val fetched = JSONObject(meta.readText())
        // The meta keeps the TTL given in the body.
        assertEquals(60_000_000L, fetched.getLong("ttlMicros"))
        val etag = fetched.getString("etag")

        // A wake-up within the TTL does not fetch; one after it revalidates with the ETag, and the 304 keeps the cache.
        setOnline(app, true)
        // 61 s of main-looper time passes the 60 s TTL before the next wake-up.
        idleMain(61_000)
        setOnline(app, true)
        awaitUntil(message = "revalidation") { fetches().size == 2 }
        val second = fetches()[1]
        assertEquals(etag, second.header("If-None-Match"))
        assertEquals(304, second.status())
        // The 304 moves the fetch time forward, and the next TTL counts from that time.
        awaitUntil(message = "fetch time bumped") {
            JSONObject(meta.readText()).getLong("lastFetchedAtMicros") > fetched.getLong("lastFetchedAtMicros")
        }
        assertEquals(etag, JSONObject(meta.readText()).getString("etag"))
        assertEquals(features, File(dir, "config.json").readText())

        // Runtime overrides set through the control surface are persisted for the next process.
        BelmetorCoreSurface.active().control().withConfigMutator {
            it.setRuntime("sample_rate", 0.25f)
            it.setRuntime("mode", "full")
        }
        val runtime = File(dir, "runtime.json")
        // Waits for "mode", the second override, so both overrides are on disk.
        awaitUntil(message = "runtime.json") { runtime.exists() && runtime.readText().contains("mode") }
        val persisted = JSONObject(runtime.readText())
        // Each override is stored as an object with a type tag "t" and a value "v"; "f" marks the
        // float.
        assertEquals("f", persisted.getJSONObject("sample_rate").getString("t"))
        assertEquals(0.25, persisted.getJSONObject("sample_rate").getDouble("v"), 0.0)
        assertEquals("full", persisted.getJSONObject("mode").getString("v"))
        // Setting overrides causes no extra fetch.
        assertEquals(2, fetches().size)
    }
}
