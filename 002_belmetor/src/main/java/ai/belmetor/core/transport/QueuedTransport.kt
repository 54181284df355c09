package ai.belmetor.core.transport

import ai.belmetor.core.transport.model.Envelope
import ai.belmetor.core.transport.queue.EnvelopeQueue
import ai.belmetor.core.transport.transmission.EnvelopeTransmitter

/**
 * [Transport] that hands envelopes to an [EnvelopeQueue] and drains it
 * with an [EnvelopeTransmitter].
 */
internal class QueuedTransport(
    private val queue: EnvelopeQueue,
    private val transmitter: EnvelopeTransmitter,
) : Transport {

    override fun enqueue(envelope: Envelope) {
        queue.enqueue(envelope)
    }

    override fun start() {
        // Recovering first puts persisted envelopes in the queue before draining begins.
        queue.recover()
        transmitter.start()
    }

    override fun shutdown() {
        // Stop draining, then clear the queue.
        transmitter.stop()
        queue.clear()
    }
}
