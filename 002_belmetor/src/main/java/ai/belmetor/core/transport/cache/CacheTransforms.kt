/*
 * Supplies no-op transforms that return envelope metadata and batch items unchanged, for callers
 * that need a transform.
 */
package ai.belmetor.core.transport.cache

import ai.belmetor.core.transport.model.internal.EnvelopeMetadata
import ai.belmetor.core.transport.model.internal.EnvelopeTail

/**
 * Being an object, each lambda is created once and shared.
 */
internal object CacheTransforms {

    /**
     * Identity envelope-metadata transform.
     */
    internal val metadataIdentity: (EnvelopeMetadata) -> EnvelopeMetadata = { it }

    /**
     * Identity batch-item transform.
     */
    internal val itemIdentity: (EnvelopeTail) -> EnvelopeTail = { it }
}
