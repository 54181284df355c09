package ai.belmetor.core.client

import ai.belmetor.core.contexts.a
import ai.belmetor.core.contexts.b
import ai.belmetor.core.contexts.j
import ai.belmetor.core.contexts.l
import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.core.transport.model.c
import ai.belmetor.core.transport.model.d
import ai.belmetor.core.transport.model.e
import ai.belmetor.core.transport.model.g
import ai.belmetor.core.transport.model.h
import ai.belmetor.core.transport.model.i
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

/**
 * Resolves the transport delivery keys for an envelope: the idempotence key
 * from [idempotencyOrigin] and the fence key from [fenceOrigin], flagged with
 * [isFenceMaster].
 */
fun envelopeKeysOrThrow(
    idempotencyOrigin: String,
    fenceOrigin: String,
    isFenceMaster: Boolean = false,
): AssemblyKeys =
    AssemblyKeys(
        idempotencyKey = i.b.a(idempotencyOrigin),
        fence = g(h.b.a(fenceOrigin), isFenceMaster),
    )

/**
 * Reads the envelope context fields from the app, sdk, os and session
 * contexts. A missing context or value becomes an empty string; only the
 * last app field stays nullable.
 */
fun envelopeContextOf(contexts: b): d {
    // A context that is absent or of an unexpected type becomes null through the safe cast, so the
    // matching fields fall back to "" instead of throwing.
    val app = contexts.a("app") as? a
    val sdk = contexts.a("sdk") as? l
    val os = contexts.a("os") as? j
    val session = contexts.a("session") as? ai.belmetor.core.session.i

    // The arguments are positional and all but the last are Strings, so swapping two of them still
    // compiles. The order must match the parameters of d.i.a.
    return d.i.a(
        app?.c() ?: "",
        sdk?.a() ?: "",
        app?.b() ?: "",
        os?.a() ?: "",
        os?.b()?.toString() ?: "",
        session?.b() ?: "",
        session?.a() ?: "",
        app?.a(),
    )
}

/** Maps an internal [EventType] to the wire [e]. */
fun mapEventType(eventType: EventType): e =
    when (eventType) {
        // This when has no else branch, so a new EventType constant will not compile until it is
        // given a wire mapping here.
        EventType.CRASH_ANR -> e.CRASH_ANR
        EventType.CRASH_FORCE_RESTART -> e.CRASH_ANDROID_USER_TERMINATION
        EventType.CRASH_JVM -> e.CRASH_FATAL
        EventType.CAUGHT_EXCEPTIONS -> e.CRASH_NON_FATAL
    }

/**
 * Assembles a delivery-ready [c]. Domain code supplies a type, its contexts,
 * the itemised body/payload pair and the idempotence + fence keys; this
 * function serializes the contexts and payload to buffers up front and hands
 * a [BodyWriter] to [c]. [trace] defaults to [TraceResolution.None].
 */
fun buildEnvelope(
    jsonWriterFactory: JsonStreamWriter.b,
    type: e,
    contexts: b,
    body: EnvelopeBody,
    keys: AssemblyKeys,
    priority: ai.belmetor.core.transport.model.l,
    trace: TraceResolution = TraceResolution.None,
): c =
    c(
        type,
        BodyWriter(
            contexts.toByteArray(jsonWriterFactory),
            body.itemType,
            body.payload.toByteArray(jsonWriterFactory),
            trace,
        ),
        envelopeContextOf(contexts),
        keys.idempotencyKey,
        null,
        priority,
        keys.fence,
    )

/**
 * The whole payload is encoded into memory before the envelope is built, so the BodyWriter holds
 * fixed bytes rather than live objects.
 */
private fun ai.belmetor.core.serialization.d.toByteArray(jsonWriterFactory: JsonStreamWriter.b): ByteArray =
    ByteArrayOutputStream().use { out ->
        OutputStreamWriter(out, StandardCharsets.UTF_8).use { w ->
            val jsonWriter = jsonWriterFactory.a(w)
            serialize(jsonWriter)
            // The JSON writer may buffer output, and closing w does not flush it. Without this
            // flush, the tail of the JSON could be lost.
            jsonWriter.flush()
            w.flush()
        }
        // This runs only after the inner use has closed w, so every encoded byte has reached out.
        out.toByteArray()
    }
