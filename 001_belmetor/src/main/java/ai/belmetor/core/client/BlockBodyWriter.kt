package ai.belmetor.core.client

import ai.belmetor.core.datahub.m
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.transport.b
import ai.belmetor.core.transport.model.f

/**
 * Drains a [ticket] into the sink through a [HubEnvelopeBridge]; a drain
 * that starts no segment fails with [ZeroSegmentDrainException].
 */
public class BlockBodyWriter(
    private val ticket: m,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : f {

    override fun writeTo(sink: b) {
        val bridge = HubEnvelopeBridge(sink, logger, diagnostics)
        ticket.a(bridge)
        // No segment means nothing reached the sink. Throwing stops an empty drain from passing as
        // a completed write.
        if (bridge.segmentsStarted == 0) {
            throw ZeroSegmentDrainException()
        }
    }
}
