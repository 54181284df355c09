/*
 * Key-addressed cache of transport envelopes. An envelope is stored as metadata, context,
 * idempotency key and writer, and is read back either whole as a transmittable envelope or as
 * metadata alone. Updates take separate transform functions for the metadata and the tail and
 * return metadata, and the stored keys can be listed.
 */
package ai.belmetor.core.transport.cache;

import ai.belmetor.core.transport.model.EnvelopeContext;
import ai.belmetor.core.transport.model.EnvelopeWriter;
import ai.belmetor.core.transport.model.IdempotencyKey;
import ai.belmetor.core.transport.model.internal.EnvelopeMetadata;
import ai.belmetor.core.transport.model.internal.EnvelopeTail;
import ai.belmetor.core.transport.model.internal.TransmittableEnvelope;

import java.util.List;

import kotlin.jvm.functions.Function1;

public interface TransportCache {
    void put(String key, EnvelopeMetadata envelopeMetadata, EnvelopeContext envelopeContext, IdempotencyKey idempotencyKey, EnvelopeWriter envelopeWriter);

    TransmittableEnvelope get(String key);

    EnvelopeMetadata getMetadata(String key);

    EnvelopeMetadata update(String key, Function1<EnvelopeMetadata, EnvelopeMetadata> meta, Function1<EnvelopeTail, EnvelopeTail> tail);

    boolean delete(String key);

    List<String> keys();
}
