package ai.belmetor.core.transport.transmission

import ai.belmetor.core.transport.model.internal.TransmittableEnvelope

/** Applies a send's [TransmissionResult] to the queued envelope. */
internal interface OutcomeHandler {
    fun handle(envelope: TransmittableEnvelope, outcome: TransmissionResult)
}
