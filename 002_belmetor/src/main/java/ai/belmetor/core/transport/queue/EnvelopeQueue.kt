package ai.belmetor.core.transport.queue

import ai.belmetor.core.transport.cache.CacheTransforms
import ai.belmetor.core.transport.model.Envelope
import ai.belmetor.core.transport.model.internal.EnvelopeMetadata
import ai.belmetor.core.transport.model.internal.EnvelopeTail
import ai.belmetor.core.transport.model.internal.TransmittableEnvelope

/** Persistent outbox of envelopes waiting to be sent. */
internal interface EnvelopeQueue {
    fun enqueue(envelope: Envelope)

    /** Re-indexes an entry with its updated [metadata]. */
    fun requeue(metadata: EnvelopeMetadata)

    /** Blocks until an entry is due and returns it, removed from the index. */
    fun take(): QueueEntry

    /** Loads the stored envelope; throws IOException when it cannot be read. */
    fun find(id: String): TransmittableEnvelope

    fun remove(id: String)

    /** The default [tail] is the identity object, which leaves the stored tail untouched. */
    fun update(
        id: String,
        meta: (EnvelopeMetadata) -> EnvelopeMetadata,
        tail: (EnvelopeTail) -> EnvelopeTail = CacheTransforms.itemIdentity,
    ): EnvelopeMetadata?

    /** Ids of every stored envelope, indexed or not. */
    fun snapshot(): List<String>

    fun recover()

    fun clear()
}
