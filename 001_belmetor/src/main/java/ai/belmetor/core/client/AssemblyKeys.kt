package ai.belmetor.core.client

import ai.belmetor.core.transport.model.Fence
import ai.belmetor.core.transport.model.IdempotencyKey

/**
 * The (idempotency-key, fence) pair handed to an assembly.
 */
internal class AssemblyKeys(
    val idempotencyKey: IdempotencyKey,
    val fence: Fence,
)
