package ai.belmetor.core.client

import ai.belmetor.core.transport.model.g
import ai.belmetor.core.transport.model.i

/**
 * The (idempotency-key, fence) pair handed to an assembly.
 */
public class AssemblyKeys(
    val idempotencyKey: i,
    val fence: g,
)
