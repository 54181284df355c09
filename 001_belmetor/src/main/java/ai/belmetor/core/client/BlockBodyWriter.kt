package ai.belmetor.core.client

import ai.belmetor.core.datahub.BatchWriter
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.transport.ByteSink
import ai.belmetor.core.transport.model.EnvelopeWriter

/**
 * Drains a [ticket] into the sink through a [HubEnvelopeBridge]; a drain
 * that starts no segment fails with [ZeroSegmentDrainException].
 */
internal class BlockBodyWriter(
    private val ticket: BatchWriter,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : EnvelopeWriter {

    override fun writeTo(sink: ByteSink) {
        val bridge = HubEnvelopeBridge(sink, logger, diagnostics)
        ticket.setListener(bridge)
        // No segment means nothing reached the sink. Throwing stops an empty drain from passing as
        // a completed write.
        if (bridge.segmentsStarted == 0) {
            throw ZeroSegmentDrainException()
        }
    }
}
