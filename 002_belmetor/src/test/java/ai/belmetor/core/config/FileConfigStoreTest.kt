/*
 * Calls FileConfigStore directly on paths under filesDir to check how it treats bad files and an
 * unusable directory. The test corrupts a file between calls, then checks that the store answers
 * null and deletes that file.
 */
package ai.belmetor.core.config

import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.serialization.JsonWriterStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileConfigStoreTest {
    private val files = RuntimeEnvironment.getApplication().filesDir

    private fun store(dir: File) = FileConfigStore(dir, { JsonWriterStream(it) }, DefaultLogger(2), NoOpDiagnosticsRecorder)

    @Test
    fun corruptFilesAreDiscarded() {
        val dir = File(files, "config")
        val store = store(dir)
        File(dir, "config.json").writeText("{broken")
        // The meta is written first, so discarding the corrupt body below must remove the meta as
        // well.
        store.setStore(ConfigCacheMeta(1, 2, "\"e\""))
        assertNull(store.toJson())
        assertFalse(File(dir, "config.json").exists())
        // With the body gone its ETag must go too, or the next fetch would get a 304 for a config it no longer has.
        assertNull(store.store)

        // A JSON array where an object belongs counts as corrupt.
        File(dir, "config.meta.json").writeText("[1]")
        assertNull(store.store)
        assertFalse(File(dir, "config.meta.json").exists())

        // Entries of an unknown type or shape are skipped; a value of the wrong type voids the file.
        val runtime = File(dir, "runtime.json")
        runtime.writeText("""{"i":{"t":"i","v":2},"f":{"t":"f","v":1.5},"q":{"t":"q","v":1},"bare":5}""")
        val defaults = store.defaults!!
        assertEquals(2, defaults.getInt("i", 0))
        assertEquals(1.5f, defaults.getFloat("f", 0f), 0f)
        // "q" has an unknown type tag and "bare" is not an object, so both read as the default 0.
        assertEquals(0, defaults.getInt("q", 0))
        assertEquals(0, defaults.getInt("bare", 0))
        runtime.writeText("""{"i":{"t":"i","v":"two"}}""")
        assertNull(store.defaults)
        // Unparseable JSON also voids the defaults.
        runtime.writeText("{")
        assertNull(store.defaults)
    }

    @Test
    fun anUnusableDirectoryLeavesTheStoreInert() {
        // A plain file sits where the directory should be; every call below must do nothing and
        // throw nothing, and every read returns null.
        val notADir = File(files, "config").apply { writeText("") }
        val store = store(notADir)
        store.loadBytes("{}".toByteArray())
        store.setStore(ConfigCacheMeta(1, 2, null))
        store.overrides.put("k", 1)
        store.clearOverrides()
        store.refresh()
        assertNull(store.toJson())
        assertNull(store.store)
        assertNull(store.defaults)
    }
}
