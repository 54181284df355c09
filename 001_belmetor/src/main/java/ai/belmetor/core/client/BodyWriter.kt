package ai.belmetor.core.client

import ai.belmetor.core.transport.ByteSink
import ai.belmetor.core.transport.model.EnvelopeWriter
import ai.belmetor.core.transport.model.ItemHeader
import ai.belmetor.core.transport.model.ItemType

/**
 * Streams context + typed payload + optional stacktrace as a
 * multipart body to a [ByteSink]: each part is a header, its bytes and
 * a part terminator.
 */
internal class BodyWriter(
    /** Context bytes, written verbatim into the CONTEXT part. */
    private val contextBytes: ByteArray,
    /** The type the payload part is framed with. */
    private val payloadType: ItemType,
    /** Payload bytes, written verbatim into the payload part. */
    private val payloadBytes: ByteArray,
    /**
     * Stacktrace of the event; the STACKTRACE part is written only
     * when it is [TraceResolution.Present].
     */
    private val trace: TraceResolution,
) : EnvelopeWriter {

    override fun writeTo(sink: ByteSink) {
        // Parts are written in a fixed order: context, payload, then the optional stacktrace. Each
        // header carries that part's byte length.
        sink.startItem(ItemHeader.create(ItemType.CONTEXT, contextBytes.size.toLong()))
        sink.writeBytes(contextBytes, 0, contextBytes.size)
        sink.endItem()
        sink.startItem(ItemHeader.create(payloadType, payloadBytes.size.toLong()))
        sink.writeBytes(payloadBytes, 0, payloadBytes.size)
        sink.endItem()
        val t = trace
        if (t is TraceResolution.Present) {
            // The header length comes from declaredBytes, which is fixed before streamTo writes
            // the trace bytes.
            sink.startItem(ItemHeader.create(ItemType.STACKTRACE, t.declaredBytes))
            t.streamTo(sink)
            sink.endItem()
        }
    }
}
