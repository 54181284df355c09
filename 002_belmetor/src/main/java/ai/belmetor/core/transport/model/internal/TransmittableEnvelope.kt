/*
 * Joins metadata, tail and payload into one value compared field by field.
 */
package ai.belmetor.core.transport.model.internal

internal data class TransmittableEnvelope(
    public val metadata: EnvelopeMetadata,
    public val tail: EnvelopeTail,
    public val payload: EntryPayload,
)
