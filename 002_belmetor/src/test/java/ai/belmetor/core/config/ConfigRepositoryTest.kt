/*
 * Runs ConfigRepository over a real FileConfigStore in filesDir/belmetor/config, with a scripted
 * fetcher, a settable clock and dispatchers that run work inline, so every refresh and setRuntime
 * has finished when the call returns. The fetcher records the cache meta it is handed and answers
 * from a queue; the sink records each ResolvedConfig it receives. A new repository over the same
 * directory acts as the next process.
 */
package ai.belmetor.core.config

import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.serialization.JsonWriterStream
import ai.belmetor.core.threading.Dispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigRepositoryTest {
    private val dir = File(RuntimeEnvironment.getApplication().filesDir, "belmetor/config")
    private val clock = object : Clock {
        // now is in microseconds; both nano readings are now times 1000.
        var now = 10_000L
        override val nanoTime get() = now * 1000
        override val monotonicNanos get() = now * 1000
    }
    /**
     * Each fetch takes the next queued answer, so a refresh that fetches with nothing queued fails
     * the test.
     */
    private val answers = ArrayDeque<FetchResult>()
    private val asked = mutableListOf<ConfigCacheMeta?>()
    private val resolved = mutableListOf<ResolvedConfig>()

    private fun store() = FileConfigStore(dir, { JsonWriterStream(it) }, DefaultLogger(2), NoOpDiagnosticsRecorder)

    private fun repository(store: FileConfigStore = store()) = ConfigRepository(
        store = store,
        fetcher = { meta -> asked += meta; answers.removeFirst() },
        sink = { resolved += it },
        clock = clock,
        fetchLane = Dispatcher { it.run() },
        runtimeIo = Dispatcher { it.run() },
        logger = DefaultLogger(2),
        diagnostics = NoOpDiagnosticsRecorder,
    )

    private fun refreshAt(micros: Long, repository: ConfigRepository) {
        clock.now = micros
        repository.refresh()
    }

    private fun cached() = File(dir, "config.json").readText()

    @Test
    fun ttlNotModifiedFailureAndBadBodiesKeepTheCache() {
        val repository = repository()
        answers += FetchResult.Modified("""{"ttl":1000,"a":1}""".toByteArray(), "\"e1\"")
        refreshAt(10_000, repository)
        assertNull(asked.single())
        // The first fetch goes out with no meta, and the Modified body reaches the sink.
        assertEquals(1, resolved.single().remoteConfig()!!.getInt("a"))
        // A fresh store reads back the meta from disk: TTL 1000, fetched at 10 000, ETag "e1".
        assertEquals(ConfigCacheMeta(1000, 10_000, "\"e1\""), store().store)

        // Fresh up to and including the TTL; after it the fetch revalidates with the ETag, and a 304 restarts the TTL.
        refreshAt(11_000, repository)
        // At 11 000 the cache is exactly 1000 old and still fresh, so the fetcher is not asked.
        assertEquals(1, asked.size)
        answers += FetchResult.NotModified
        refreshAt(11_001, repository)
        assertEquals("\"e1\"", asked[1]!!.etag)
        // The 304 moves the fetch time to 11 001 and keeps the ETag.
        assertEquals(ConfigCacheMeta(1000, 11_001, "\"e1\""), store().store)
        refreshAt(12_001, repository)
        // 12 001 is 11 001 plus the TTL, so the cache is still fresh and nothing is fetched.
        assertEquals(2, asked.size)

        // A failed fetch, an unparseable body and a body that can't be persisted keep the cached config;
        // each next refresh fetches again.
        answers += FetchResult.Failed
        refreshAt(12_002, repository)
        answers += FetchResult.Modified("not json".toByteArray(), "\"e2\"")
        refreshAt(12_002, repository)
        // A directory at the temporary path makes writing the new body fail.
        File(dir, "config.json.new").mkdir()
        answers += FetchResult.Modified("""{"a":3}""".toByteArray(), "\"e3\"")
        refreshAt(12_002, repository)
        File(dir, "config.json.new").delete()
        // Five fetches: 10 000, 11 001 and the three at 12 002, none of which reached the sink.
        assertEquals(5, asked.size)
        assertEquals(1, resolved.size)
        assertEquals("""{"ttl":1000,"a":1}""", cached())
        assertEquals(ConfigCacheMeta(1000, 11_001, "\"e1\""), store().store)

        // A body without a ttl is stale as soon as the clock moves; the next process reads the cache and its meta.
        answers += FetchResult.Modified("""{"a":2}""".toByteArray(), null)
        refreshAt(12_003, repository)
        assertEquals(2, resolved.last().remoteConfig()!!.getInt("a"))
        val restarted = repository()
        assertEquals(2, restarted.configStore.live.remoteConfig()!!.getInt("a"))
        // At the same 12 003 the cache is not stale yet, so the restarted repository does not
        // fetch.
        refreshAt(12_003, restarted)
        assertEquals(6, asked.size)
        answers += FetchResult.NotModified
        refreshAt(12_004, restarted)
        // A body fetched without an ETag revalidates with none.
        assertNull(asked.last()!!.etag)
    }

    @Test
    fun runtimeOverridesAreDistributedPersistedAndReadBackAtTheNextLoad() {
        val repository = repository()
        // Each setRuntime is passed on at once; the resolved config carries runtime values without
        // any remote config.
        repository.setRuntime("on", true)
        repository.setRuntime("n", 3)
        repository.setRuntime("f", 0.5f)
        repository.setRuntime("s", "x".repeat(200))
        repository.setRuntime("s", "y")
        val last = resolved.last()
        assertFalse(last.hasRemoteConfig())
        assertEquals(3, last.getRuntime("n", 0))
        // The second "s" replaces the 200-character value.
        assertEquals("y", last.getRuntime("s", default = ""))

        // The next process: the persisted overrides come back in the post-mortem config, not in the live one.
        val next = repository(store()).configStore
        assertTrue(next.postmortem.getRuntime("on", false))
        assertEquals(3, next.postmortem.getRuntime("n", 0))
        assertEquals(0.5f, next.postmortem.getRuntime("f", 0f), 0f)
        assertEquals("y", next.postmortem.getRuntime("s", default = ""))
        // The live config starts without the previous process's overrides.
        assertEquals(0, next.live.getRuntime("n", 0))

        // apply() retires the previous process's overrides once recovery has read them.
        repository(store()).apply()
        assertFalse(File(dir, "runtime.json").exists())
        assertEquals(0, repository(store()).configStore.postmortem.getRuntime("n", 0))
    }
}
