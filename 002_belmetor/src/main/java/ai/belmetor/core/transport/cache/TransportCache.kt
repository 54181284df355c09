package ai.belmetor.core.transport.cache

import ai.belmetor.core.transport.model.EnvelopeContext
import ai.belmetor.core.transport.model.EnvelopeWriter
import ai.belmetor.core.transport.model.IdempotencyKey
import ai.belmetor.core.transport.model.internal.EnvelopeMetadata
import ai.belmetor.core.transport.model.internal.EnvelopeTail
import ai.belmetor.core.transport.model.internal.TransmittableEnvelope

/** Persistent store of envelopes, keyed by envelope id. */
internal interface TransportCache {
    fun put(id: String, metadata: EnvelopeMetadata, context: EnvelopeContext, idempotencyKey: IdempotencyKey, writer: EnvelopeWriter)

    fun get(id: String): TransmittableEnvelope

    fun readMetadata(id: String): EnvelopeMetadata

    /** Rewrites the stored metadata and tail in place; null when no envelope has [id]. */
    fun update(
        id: String,
        meta: (EnvelopeMetadata) -> EnvelopeMetadata,
        tail: (EnvelopeTail) -> EnvelopeTail,
    ): EnvelopeMetadata?

    /** Deletes the stored envelope; false when there was none. */
    fun delete(id: String): Boolean

    fun keys(): List<String>
}
