/*
 * Checks the file-backed batch ring: entries fill numbered .batch files, full batches are sealed,
 * and the oldest batch is deleted once sealed batches exceed the retained count. It also covers
 * reopening over an existing directory, purge, the health check, creation of a missing root, and
 * cargo files stored beside a batch. Each store works on a fresh temporary directory, and
 * reopening the same directory continues the batch numbering.
 */
package ai.belmetor.core.storage

import ai.belmetor.core.sdklogger.DefaultLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File

class RingBatchStoreTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Int.MAX_VALUE is passed as the logger level.
     */
    private val logger = DefaultLogger(Int.MAX_VALUE)

    // capacity 6 over 3 retained batches: 2 entries per batch.
    private fun store(dir: File) = FileBatchStore(dir, capacity = 6, retainedBatches = 3, logger = logger)

    /**
     * append takes the body writer plus optional cargo. null means no cargo.
     */
    private fun StorageBackend.add(text: String) = append({ it.write(text.toByteArray()) }, null)

    private fun StorageBackend.bodies() = ByteArrayOutputStream().also { writeBodiesTo(it) }.toString(Charsets.UTF_8)

    @Test
    fun fullBatchesAreSealedAndTheOldestEvictedBeyondTheRetainedCount() {
        val dir = File(tmp.root, "ring")
        val ring = store(dir)
        (1..7).forEach { assertEquals(2L, ring.add("$it")) }
        // Batches 0..2 sealed with 2 entries each and 3 open; sealing 2 evicted nothing, so 0 stays.
        assertEquals(listOf("0.batch", "1.batch", "2.batch", "3.batch"), dir.list()!!.sorted())
        ring.add("8")
        // Sealing batch 3 evicts batch 0.
        assertEquals(listOf("1.batch", "2.batch", "3.batch"), dir.list()!!.sorted())
        // Batch 0, holding 1 and 2, was evicted, so the bodies start at 3.
        assertEquals("3\n4\n5\n6\n7\n8\n", ring.bodies())
        assertEquals(12L, ring.usedBytes)
        assertEquals(3, ring.batchCount)
        ring.close()

        // A new store over the same directory finds the batches and continues after them.
        val reopened = store(dir)
        assertEquals("3\n4\n5\n6\n7\n8\n", reopened.bodies())
        reopened.add("9")
        assertTrue(File(dir, "4.batch").exists())
        assertTrue(reopened.isHealthy())

        // purge removes every .batch file and leaves the store empty.
        assertTrue(reopened.purge())
        assertEquals(0, reopened.batchCount)
        assertEquals("", reopened.bodies())
        assertEquals(emptyList<String>(), dir.list()!!.filter { it.endsWith(".batch") })
    }

    @Test
    fun aRingWhoseDirectoryIsGoneIsUnhealthy() {
        val dir = File(tmp.root, "ring")
        val ring = store(dir)
        ring.add("1")
        assertTrue(ring.isHealthy())
        // Deleting the directory under an open store is enough to make isHealthy return false.
        dir.deleteRecursively()
        assertFalse(ring.isHealthy())
    }

    @Test
    fun aMissingRootDirectoryIsCreated() {
        // Two missing directory levels are created by the first append.
        val dir = File(tmp.root, "tombstone/network-logs")
        store(dir).add("1")
        assertTrue(File(dir, "0.batch").isFile)
    }

    @Test
    fun cargoIsKeptBesideItsBatchAndLeavesWithIt() {
        val dir = File(tmp.root, "navigation").apply { mkdirs() }
        // With capacity 2 over 1 retained batch, each batch takes 2 entries and only one sealed
        // batch is kept.
        val ring = FileBatchStorage(dir, capacity = 2, retainedBatches = 1, logger = logger)
        // The name and path of the entry become the name and extension reported by forEachCargo.
        val shot = object : StorageEntry() {
            override fun getName() = "shot-1"
            override fun getPath() = "png"
            override fun getSerializer(): Function1<java.io.OutputStream, Unit> = { it.write(byteArrayOf(1, 2, 3)) }
        }
        ring.append({ it.write("nav".toByteArray()) }, shot)
        assertEquals(1, ring.cargoCount)
        val listed = mutableListOf<String>()
        // The file passed to forEachCargo holds the 3 bytes the serializer wrote.
        ring.forEachCargo { name, ext, file -> listed += "$name.$ext:${file.length()}" }
        assertEquals(listOf("shot-1.png:3"), listed)

        // Two more entries seal batch 0 and then batch 1, which evicts batch 0 with its cargo.
        ring.append({ it.write("a".toByteArray()) }, null)
        ring.append({ it.write("b".toByteArray()) }, null)
        ring.append({ it.write("c".toByteArray()) }, null)
        assertEquals(0, ring.cargoCount)
        // The cargo lives in a directory named after its batch, and eviction removes that
        // directory with the batch.
        assertFalse(File(dir, "0").exists())
    }
}
