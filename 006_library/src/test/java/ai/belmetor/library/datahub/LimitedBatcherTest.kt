/*
 * Drives a LimitedBatcher, whose limit of 40 is halved by the constraint applier, through the
 * file-store operations: log inserts, batched reads, clearing the directory and deleting it.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.JSONArrayAggregator
import ai.belmetor.library.util.LimitConstraintApplier
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LimitedBatcherTest {
    /**
     * Every limit is halved, so the batcher's 40 becomes 20 logs.
     */
    private val halved = object : LimitConstraintApplier {
        override fun applyConstraints(originalLimit: Long) = originalLimit / 2
        override fun applyConstraints(originalLimit: Int) = originalLimit / 2
    }

    private fun logs(numbers: IntRange) = numbers.joinToString(",", "[", "]") { "{\"n\":$it}" }

    @Test
    fun batchesKeepTheConstrainedLimitAndReadBackOldestFirst() {
        val dir = Directory(RuntimeEnvironment.getApplication().filesDir, "logs").apply { mkdirs() }
        val batcher = LimitedBatcher(40, halved)
        fun write(n: Int) = LogInsertOperation(object : DataHubLog {
            override val dataHubRep = JSONObject().put("n", n)
        }, batcher)(dir)
        fun read() = BatchLogsReader(JSONArrayAggregator())(dir).toString()

        (1..45).forEach(::write)
        // Files hold two logs each, so 45 writes make 23 files. Only the ten newest, 14 to 23, are
        // kept, which is the 20-log limit.
        assertEquals("batches of 2, ten kept", (14..23).map { "$it.txt" }.toSet(), dir.list()!!.toSet())
        // File k holds logs 2k-1 and 2k, so file 14 starts at 27, and file 23 holds 45 alone.
        assertEquals(logs(27..45), read())

        ClearBatchedDirectoryOp(batcher)(dir)
        write(46)
        // After clearing, numbering starts again at 1.txt.
        assertEquals(listOf("1.txt"), dir.list()!!.toList())
        assertEquals(logs(46..46), read())

        BatchedDirectoryDeleter(batcher)(dir)
        write(47)
        // A write after the deleter does not recreate the store's directory. Once the directory
        // exists again, writes and reads work as before.
        assertFalse("no log written into a deleted store", dir.exists())
        dir.mkdirs()
        write(48)
        assertEquals(logs(48..48), read())
    }
}
