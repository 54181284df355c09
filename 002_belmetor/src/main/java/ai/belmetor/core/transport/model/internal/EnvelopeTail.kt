/*
 * Groups an envelope's sub-types, context, idempotency key and optional digest and token.
 */
package ai.belmetor.core.transport.model.internal

import ai.belmetor.core.transport.model.EnvelopeContext

internal data class EnvelopeTail(
    val subTypes: String,
    val context: EnvelopeContext,
    val idempotencyKey: String,
    val onlyDigest: String?,
    val token: String?,
)
