package ai.belmetor.core.transport.transmission

import ai.belmetor.core.transport.http.TransportResponse
import ai.belmetor.core.transport.model.internal.TransmittableEnvelope

/** Supplies the envelopes to send and takes the outcome of each send. */
internal interface EnvelopeSource {
    /** Blocks until an envelope is ready to send. */
    fun nextEnvelope(): TransmittableEnvelope

    fun onResponse(envelope: TransmittableEnvelope, response: TransportResponse)

    fun onFailure(envelope: TransmittableEnvelope, exception: Throwable)
}
