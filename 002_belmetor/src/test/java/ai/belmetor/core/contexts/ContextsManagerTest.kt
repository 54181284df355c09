/*
 * Exercises ContextsManager over a ContextsFileStore in filesDir/contexts, with disk writes handed
 * to a single-thread executor. Tests attach typed blocks and call flush with a timeout to wait for
 * the write. They then check what a new manager over the same directory loads, what is on disk,
 * and how purge and shutdown empty both.
 */
package ai.belmetor.core.contexts

import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonWriterStream
import ai.belmetor.core.threading.Dispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.StringWriter
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ContextsManagerTest {
    private val dir = File(RuntimeEnvironment.getApplication().filesDir, "contexts")
    private val file = File(dir, "contexts.json")
    /**
     * One lane, so writes run in the order they were handed over; it is shut down after each test.
     */
    private val lane = Executors.newSingleThreadExecutor()

    @After
    fun stopLane() = lane.shutdown()

    /**
     * Another dispatcher can be passed, such as one that drops work to stall the disk.
     */
    private fun manager(disk: Dispatcher = Dispatcher { lane.execute(it) }) =
        ContextsManager(ContextsFileStore(dir, DefaultLogger(2), NoOpDiagnosticsRecorder), disk, DefaultLogger(2), NoOpDiagnosticsRecorder)

    /**
     * Serializes a context to text so two contexts can be compared whole.
     */
    private fun json(value: JsonSerializable) =
        StringWriter().also { w -> JsonWriterStream(w).also { value.serialize(it) }.flush() }.toString()

    private fun onDisk() = JSONObject(file.readText()).keys().asSequence().toSet()

    @Test
    fun attachedBlocksArePersistedAndLoadBackTypedInTheNextProcess() {
        val contexts = manager()
        contexts.attach("app", AppContext("tok", "pkg", "1.0 (1)", "beta"))
        contexts.attach("os", OsInfo("android", "android", 35, null))
        contexts.attach("sdk", SdkInfo("19.10.1"))
        contexts.attach("device", DeviceInfo("Acme 9", "arm64-v8a", "xxhdpi", "2100x1200", 8192, 3906, false,
            batteryLevel = 80, batteryState = "charging", batteryPlugged = "usb", networkType = "wifi", powerSaveMode = true, locale = "fr_CA"))
        contexts.attach("custom", ContextValueSerializable(ContextValue.JsonObjectValue(JSONObject("""{"k":1}"""))))
        contexts.attach("tags", ContextValueSerializable(ContextValue.JsonArrayValue(JSONArray("[1,2]"))))
        // A blank name is ignored: it is not among the names loaded below.
        contexts.attach(" ", SdkInfo("ignored"))
        // flush returns true once the write has finished within 1000 ms.
        assertTrue(contexts.flush(1000))

        // A second manager reads the file as the next process would.
        val loaded = manager().getContext()
        assertEquals(setOf("app", "os", "sdk", "device", "custom", "tags"), loaded.getDomainNames())
        assertEquals(json(contexts.getContext()), json(loaded))
        // The envelope headers read the typed blocks.
        assertEquals("beta", (loaded.get("app") as AppContext).appVariant)
        // Blocks load back as their own types, not as raw JSON.
        assertEquals(35, (loaded.get("os") as OsInfo).osVersion)

        // A block that is neither object nor array is dropped alone; an unparseable file loads empty and is overwritten.
        file.writeText("""{"sdk":{"sdk_version":"1"},"n":5}""")
        // "n" holds a plain number, so only "sdk" loads.
        assertEquals(setOf("sdk"), manager().getContext().getDomainNames())
        file.writeText("{")
        val fresh = manager()
        assertEquals(emptySet<String>(), fresh.getContext().getDomainNames())
        fresh.attach("sdk", SdkInfo("2"))
        // The empty load is replaced by the next write, which holds only the new block.
        assertTrue(fresh.flush(1000))
        assertEquals(setOf("sdk"), onDisk())
    }

    @Test
    fun durableFlushWaitsForTheDiskWhilePurgeAndShutdownEmptyTheStore() {
        // This dispatcher drops every task, so nothing reaches the disk and flush gives up after
        // 50 ms with false.
        val stalled = manager(Dispatcher { })
        stalled.attach("sdk", SdkInfo("1"))
        assertFalse(stalled.flush(50))
        assertFalse(file.exists())

        val contexts = manager()
        contexts.attach("sdk", SdkInfo("1"))
        contexts.attach("os", OsInfo("android", "android", 35, null))
        assertTrue(contexts.flush(1000))
        assertEquals(setOf("sdk", "os"), onDisk())

        // Purge clears memory and deletes the file, yet attaches made after it are kept and
        // written.
        contexts.purge()
        assertEquals(emptySet<String>(), contexts.getContext().getDomainNames())
        assertFalse(file.exists())
        contexts.attach("app", AppContext("tok", "pkg", "1"))
        assertTrue(contexts.flush(1000))
        assertEquals(setOf("app"), onDisk())

        // After shutdown, attaches are neither kept nor written, while flush still returns true.
        contexts.shutdown()
        assertFalse(file.exists())
        contexts.attach("sdk", SdkInfo("1"))
        assertTrue(contexts.flush(1000))
        assertFalse(file.exists())
        assertEquals(emptySet<String>(), contexts.getContext().getDomainNames())
    }
}
