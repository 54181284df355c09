package ai.belmetor.core.client

import ai.belmetor.core.transport.b
import ai.belmetor.core.transport.model.f
import ai.belmetor.core.transport.model.j
import ai.belmetor.core.transport.model.k

/**
 * Streams context + typed payload + optional stacktrace as a
 * multipart body to a [b]: each part is a header, its bytes and
 * a part terminator.
 */
internal class BodyWriter(
    /** Context bytes, written verbatim into the CONTEXT part. */
    private val contextBytes: ByteArray,
    /** The type the payload part is framed with. */
    private val payloadType: k,
    /** Payload bytes, written verbatim into the payload part. */
    private val payloadBytes: ByteArray,
    /**
     * Stacktrace of the event; the STACKTRACE part is written only
     * when it is [TraceResolution.Present].
     */
    private val trace: TraceResolution,
) : f {

    override fun writeTo(sink: b) {
        // Parts are written in a fixed order: context, payload, then the optional stacktrace. Each
        // header carries that part's byte length.
        sink.a(j.a.a(k.CONTEXT, contextBytes.size))
        sink.a(contextBytes, 0, contextBytes.size)
        sink.a()
        sink.a(j.a.a(payloadType, payloadBytes.size))
        sink.a(payloadBytes, 0, payloadBytes.size)
        sink.a()
        val t = trace
        if (t is TraceResolution.Present) {
            // The header length comes from declaredBytes, which is fixed before streamTo writes
            // the trace bytes.
            sink.a(j.a.a(k.STACKTRACE, t.declaredBytes))
            t.streamTo(sink)
            sink.a()
        }
    }
}
