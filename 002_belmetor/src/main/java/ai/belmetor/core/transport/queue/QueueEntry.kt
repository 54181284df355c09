package ai.belmetor.core.transport.queue

import ai.belmetor.core.transport.model.EnvelopeType
import ai.belmetor.core.transport.model.Fence
import ai.belmetor.core.transport.model.Priority

/**
 * Lightweight in-memory handle for a queued envelope: originating [type], dispatch [priority], and
 * the `retryAfter`/`fence` parking state the queue consults in `take()`. Holds no envelope bytes;
 * the payload stays in the transport cache.
 */
internal data class QueueEntry(
    val id: String,
    val type: EnvelopeType,
    val priority: Priority,
    val retryAfter: Long?,
    val fence: Fence?,
)
