package ai.belmetor.core.client

import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.core.serialization.JsonSerializable

/**
 * A session-lifecycle event. Not an [Event]: it has no
 * `reported_at`/`id`/`attachments_count` header.
 */
class SessionEvent(
    val rawSessionId: String,
    val launchId: String,
    val durationMicros: Long,
    val foregroundStartMicros: Long,
    val stitched: Boolean,
    val status: String,
) : JsonSerializable {
    /**
     * The field order written here is the order on the wire. Unlike Event, there is no subclass
     * hook.
     */
    override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject()
        writer.name("raw_session_id").value(rawSessionId)
        writer.name("launch_id").value(launchId)
        writer.name("duration").value(durationMicros)
        // Only the exact value -1 omits the field. Any other value, including other negatives, is
        // written as is.
        if (foregroundStartMicros != FOREGROUND_START_BG_ONLY) {
            writer.name("foreground_start_time").value(foregroundStartMicros)
        }
        writer.name("stitched_session").value(stitched)
        writer.name("status").value(status)
        writer.endObject()
    }

    companion object {
        /**
         * Marks a session without a foreground start so the field is omitted
         * from the wire.
         */
        const val FOREGROUND_START_BG_ONLY: Long = -1L
    }
}
