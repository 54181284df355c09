/*
 * Holds one session's identity, timing and status, and converts it to and from the JSON used for
 * each session file.
 */
package ai.belmetor.core.session

import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonStreamWriter
import org.json.JSONObject

/**
 * Nothing here checks durationMicros or foregroundStartMicros against startMicros; they are stored
 * as given.
 */
data class Session(
    val context: SessionContext,
    val processId: Int,
    val startMicros: Long,
    val startMonotonicNanos: Long,
    val durationMicros: Long,
    val foregroundStartMicros: Long,
    val stitched: Boolean,
    val endReason: SessionState
) : JsonSerializable {

    /**
     * Writes eight fields. Each key must match the one fromBytes reads, and startMonotonicNanos is
     * not written.
     */
    override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject()
        writer.name("session_id").value(context.sessionId.hex)
        writer.name("launch_id").value(context.launchId.hex)
        // Written as a long but read back with getInt.
        writer.name("process_id").value(processId.toLong())
        writer.name("start_epoch_micros").value(startMicros)
        writer.name("foreground_start_micros").value(foregroundStartMicros)
        writer.name("stitched").value(stitched)
        writer.name("duration_micros").value(durationMicros)
        // Stores the status string, which fromBytes maps back through SessionState.fromStatus.
        writer.name("status").value(endReason.status)
        writer.endObject()
    }

    companion object {
        /**
         * Throws on a missing key or a malformed id rather than returning null; readSession
         * catches the exception and skips the file.
         */
        fun fromBytes(bytes: ByteArray): Session {
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            return Session(
                context = SessionContext(
                    sessionId = requireNotNull(SessionIds.parseOrNull(json.getString("session_id"))) { "malformed session_id" },
                    launchId = requireNotNull(SessionIds.parseOrNull(json.getString("launch_id"))) { "malformed launch_id" }
                ),
                processId = json.getInt("process_id"),
                startMicros = json.getLong("start_epoch_micros"),
                startMonotonicNanos = 0L, // not persisted, so a restored session has no monotonic start
                foregroundStartMicros = json.getLong("foreground_start_micros"),
                stitched = json.getBoolean("stitched"),
                durationMicros = json.getLong("duration_micros"),
                endReason = SessionState.fromStatus(json.getString("status"))
            )
        }
    }
}
