/*
 * Builds a TombstoneHub over two FileBatchStore rings keyed by entry type, writes to both, and
 * then deletes one ring's directory. Attaching a SegmentListener drains the hub at once. The
 * unhealthy ring is reported as a PartitionQuarantined anomaly carrying the byte count its writes
 * returned, and it is left out of the replayed segments. purge afterwards must leave the hub not
 * full.
 */
package ai.belmetor.core.datahub

import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.storage.FileBatchStore
import android.util.JsonWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File

class TombstoneHubTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val logger = DefaultLogger(Int.MAX_VALUE)

    /**
     * Each entry serializes as a single {"type": ...} object, which makes the drained text easy to
     * predict.
     */
    private fun entry(type: String) = object : BatchItem {
        override fun getType() = type
        override fun size() = Purpose.STREAMING
        override fun getMeta(): BatchEntry? = null
        override fun writeTo(jsonWriter: JsonWriter, index: Int) {
            jsonWriter.beginObject().name("type").value(type).endObject()
        }
    }

    /**
     * Gathers payload bytes between startSegment and endSegment. The buffer is reset at each
     * start, so each recorded segment holds only its own text.
     */
    private class Recorder : SegmentListener {
        val segments = mutableListOf<Pair<SegmentId, String>>()
        val anomalies = mutableListOf<Anomaly>()
        private val bytes = ByteArrayOutputStream()

        override fun startSegment(segmentId: SegmentId, offset: Long) = bytes.reset()
        override fun writePayload(bytes: ByteArray, offset: Int, length: Int) = this.bytes.write(bytes, offset, length)
        override fun endSegment() {
            segments += SegmentId.logs to bytes.toString(Charsets.UTF_8)
        }
        override fun reportAnomaly(anomaly: Anomaly) {
            anomalies += anomaly
        }
    }

    @Test
    fun anUnhealthyRingIsQuarantinedWithTheBytesItLostAndLeftOutOfTheDrain() {
        val logs = File(tmp.root, "console-logs")
        val navigation = File(tmp.root, "navigation")
        val hub = TombstoneHub(
            mapOf(
                "CONSOLE_LOG" to FileBatchStore(logs, 10, 2, logger),
                "NAVIGATION" to FileBatchStore(navigation, 10, 2, logger),
            ),
            logger,
            NoOpDiagnosticsRecorder,
        )
        hub.write(entry("CONSOLE_LOG"), Purpose.STREAMING)
        // write returns a byte count, and the two NAVIGATION writes are summed as the bytes the
        // anomaly must report.
        val lost = hub.write(entry("NAVIGATION"), Purpose.STREAMING) + hub.write(entry("NAVIGATION"), Purpose.STREAMING)
        // Deleting the ring's directory makes the ring unhealthy before any listener is set.
        navigation.deleteRecursively()

        val recorder = Recorder()
        // Setting the listener starts the drain; the assertions below need no further call.
        hub.setListener(recorder)

        assertEquals(
            listOf(Anomaly.PartitionQuarantined("NAVIGATION", SegmentId.logs, "ring.isHealthy() returned false", lost)),
            recorder.anomalies,
        )
        // Only the healthy CONSOLE_LOG ring is replayed, one JSON line ending in a newline.
        assertEquals(listOf(SegmentId.logs to "{\"type\":\"CONSOLE_LOG\"}\n"), recorder.segments)
        hub.purge()
        assertFalse(hub.isFull)
    }
}
