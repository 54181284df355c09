package ai.belmetor.core.client

import ai.belmetor.core.contexts.AppContext
import ai.belmetor.core.contexts.Contexts
import ai.belmetor.core.contexts.OsInfo
import ai.belmetor.core.contexts.SdkInfo
import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.core.session.SessionContext
import ai.belmetor.core.transport.model.Envelope
import ai.belmetor.core.transport.model.EnvelopeContext
import ai.belmetor.core.transport.model.EnvelopeType
import ai.belmetor.core.transport.model.Fence
import ai.belmetor.core.transport.model.FenceId
import ai.belmetor.core.transport.model.IdempotencyKey
import ai.belmetor.core.transport.model.Priority
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

/**
 * Resolves the transport delivery keys for an envelope: the idempotence key
 * from [idempotencyOrigin] and the fence key from [fenceOrigin], flagged with
 * [isFenceMaster].
 */
internal fun envelopeKeysOrThrow(
    idempotencyOrigin: String,
    fenceOrigin: String,
    isFenceMaster: Boolean = false,
): AssemblyKeys =
    AssemblyKeys(
        idempotencyKey = IdempotencyKey.create(idempotencyOrigin),
        fence = Fence(FenceId.parse(fenceOrigin), isFenceMaster),
    )

/**
 * Reads the envelope context fields from the app, sdk, os and session
 * contexts. A missing context or value becomes an empty string; only the
 * last app field stays nullable.
 */
internal fun envelopeContextOf(contexts: Contexts): EnvelopeContext {
    // A context that is absent or of an unexpected type becomes null through the safe cast, so the
    // matching fields fall back to "" instead of throwing.
    val app = contexts.get("app") as? AppContext
    val sdk = contexts.get("sdk") as? SdkInfo
    val os = contexts.get("os") as? OsInfo
    val session = contexts.get("session") as? SessionContext

    // The arguments are positional and all but the last are Strings, so swapping two of them still
    // compiles. The order must match the parameters of EnvelopeContext.create.
    return EnvelopeContext.create(
        app?.token ?: "",
        sdk?.sdkVersion ?: "",
        app?.appVersion ?: "",
        os?.os ?: "",
        os?.osVersion?.toString() ?: "",
        session?.sessionId?.hex ?: "",
        session?.launchId?.hex ?: "",
        app?.appVariant,
    )
}

/** Maps an internal [EventType] to the wire [EnvelopeType]. */
internal fun mapEventType(eventType: EventType): EnvelopeType =
    when (eventType) {
        // This when has no else branch, so a new EventType constant will not compile until it is
        // given a wire mapping here.
        EventType.CRASH_ANR -> EnvelopeType.CRASH_ANR
        EventType.CRASH_FORCE_RESTART -> EnvelopeType.CRASH_ANDROID_USER_TERMINATION
        EventType.CRASH_JVM -> EnvelopeType.CRASH_FATAL
        EventType.CAUGHT_EXCEPTIONS -> EnvelopeType.CRASH_NON_FATAL
    }

/**
 * Assembles a delivery-ready [Envelope]. Domain code supplies a type, its contexts,
 * the itemised body/payload pair and the idempotence + fence keys; this
 * function serializes the contexts and payload to buffers up front and hands
 * a [BodyWriter] to [Envelope]. [trace] defaults to [TraceResolution.None].
 */
internal fun buildEnvelope(
    jsonWriterFactory: JsonStreamWriter.Factory,
    type: EnvelopeType,
    contexts: Contexts,
    body: EnvelopeBody,
    keys: AssemblyKeys,
    priority: Priority,
    trace: TraceResolution = TraceResolution.None,
): Envelope =
    Envelope(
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
private fun JsonSerializable.toByteArray(jsonWriterFactory: JsonStreamWriter.Factory): ByteArray =
    ByteArrayOutputStream().use { out ->
        OutputStreamWriter(out, StandardCharsets.UTF_8).use { w ->
            val jsonWriter = jsonWriterFactory.create(w)
            serialize(jsonWriter)
            // The JSON writer may buffer output, and closing w does not flush it. Without this
            // flush, the tail of the JSON could be lost.
            jsonWriter.flush()
            w.flush()
        }
        // This runs only after the inner use has closed w, so every encoded byte has reached out.
        out.toByteArray()
    }
