package ai.belmetor.core.transport.model

/**
 * A bundle of items posted to the endpoint of its [type].
 */
internal data class Envelope(
    val type: EnvelopeType,
    val writer: EnvelopeWriter,
    val context: EnvelopeContext,
    // Server dedup key.
    val idempotencyKey: IdempotencyKey,
    val dependents: EnvelopeDependents? = null,
    val priority: Priority,
    // null = standalone envelope (no coordination).
    val fence: Fence? = null,
)
