package ai.belmetor.core.client

import ai.belmetor.core.postmortem.TraceSource
import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.core.serialization.JsonSerializable
import androidx.annotation.RestrictTo

/**
 * The base class every concrete event in this SDK extends. A subclass
 * overrides [serializeFields] to add its own body fields.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class Event(
    val eventType: EventType,
    val occurredAt: Long,
    val id: EventId,
    val traceSource: TraceSource?,
    val traceExpected: Boolean,
) : JsonSerializable {
    /**
     * Set after the domain event is built: the number of attachment parts
     * accompanying this event in the envelope, `0` if it has none.
     */
    var attachmentsCount: Int = 0

    /**
     * This is final so every event body is exactly one JSON object. Subclasses add fields only
     * through serializeFields.
     */
    final override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject()
        serializeFields(writer)
        writer.endObject()
    }

    /**
     * Writes this event's body fields — called *within* an already-started
     * object by [serialize]. Subclasses override this (calling
     * `super.serializeFields`) rather than `serialize`.
     */
    protected open fun serializeFields(writer: JsonStreamWriter) {
        writer.name("reported_at").value(occurredAt)
        writer.name("id").value(id.hex)
        // attachmentsCount is read at serialization time, so it must be set before serialize runs.
        // Otherwise the wire carries 0.
        writer.name("attachments_count").value(attachmentsCount.toLong())
    }
}
