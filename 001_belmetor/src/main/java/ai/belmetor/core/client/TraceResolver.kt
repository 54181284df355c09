package ai.belmetor.core.client

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.postmortem.TraceSource
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.warn
import java.io.IOException
import java.io.InputStream

/**
 * Counts a streaming [TraceSource] ONCE when its length is unknown, caps the byte count at
 * [MAX_TRACE_BYTES], and returns the NORMALIZED [TraceResolution].
 *
 * Never re-opens the source inside resolve(); the Present's `streamTo` performs the only
 * further open.
 */
class TraceResolver(
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) {
    /**
     * [event]'s planned trace state. A missing source on an event that expects no trace is
     * [TraceResolution.None]; on a trace-expected event it throws [TraceExpectedMissingException].
     * The count pass streams through a copy buffer (never whole-file memory); `realBytes >
     * MAX_TRACE_BYTES` stops reading past the cap, warns and records Diagnostics.
     */
    fun resolve(event: Event): TraceResolution {
        val source = event.traceSource
        if (source == null) {
            if (!event.traceExpected) {
                debug(logger, "LCQ-Core", "client", "No trace source — no trace resolved (None)")
                return TraceResolution.None
            }
            throw TraceExpectedMissingException("No trace source for a trace-expected event")
        }
        // A source that declares its length is not opened to count.
        val knownLength = source.knownLength
        // A declared length is taken as-is and not checked here. If the stream later proves
        // shorter, streamTo aborts.
        if (knownLength != null) return present(knownLength.toLong(), source)
        // Unknown length: stream through and stop reading past the cap.
        val stream =
            try {
                source.open()
            } catch (e: IOException) {
                // A trace-expected event must fail loudly. Other events fall back to no trace with
                // a warning and a diagnostic.
                if (event.traceExpected) {
                    throw TraceExpectedMissingException("TraceSource.open() threw on count pass", e)
                }
                warn(logger, "LCQ-Core", "client", "TraceSource.open() threw on count pass — no-trace mode")
                diagnostics.reportException(e, "client", "trace-count-open-failed")
                return TraceResolution.None
            } ?: if (event.traceExpected) {
                throw TraceExpectedMissingException("TraceSource.open() returned null")
            } else {
                debug(logger, "LCQ-Core", "client", "TraceSource.open() returned null — no trace resolved (None)")
                return TraceResolution.None
            }
        val realBytes =
            try {
                countCappedBytes(stream)
            } catch (e: IOException) {
                if (event.traceExpected) {
                    throw TraceExpectedMissingException("TraceSource IOException on count pass", e)
                }
                warn(logger, "LCQ-Core", "client", "TraceSource IOException on count pass — no-trace mode")
                diagnostics.reportException(e, "client", "trace-count-io")
                return TraceResolution.None
            }
        // The source is opened again by streamTo, so it must yield at least the counted bytes on
        // that second open.
        return present(realBytes, source)
    }

    /**
     * Count pass over an already-opened [stream], stopping once past [MAX_TRACE_BYTES]. Closes
     * [stream] on every path; an empty stream (0 real bytes) is [TraceResolution.Present].
     */
    private fun countCappedBytes(stream: InputStream): Long {
        var realBytes = 0L
        stream.use {
            val buffer = ByteArray(8192)
            // Reading stops as soon as the count exceeds the cap, so realBytes can overshoot by up
            // to one buffer. That is enough for present() to flag truncation without reading the
            // rest.
            while (realBytes <= MAX_TRACE_BYTES) {
                val read = stream.read(buffer)
                if (read == -1) break
                // A 0-byte read would never advance the count. Raising it as an IOException sends
                // it down the same expected/no-trace path as other read errors.
                if (read == 0) {
                    throw IOException("TraceSource produced a 0-byte read during the count pass")
                }
                realBytes += read
            }
        }
        return realBytes
    }

    /**
     * Build a [TraceResolution.Present] of [realBytes] capped at [MAX_TRACE_BYTES], with
     * the truncation warn+diagnostic when over-cap.
     */
    private fun present(
        realBytes: Long,
        source: TraceSource,
    ): TraceResolution.Present {
        val capped = minOf(realBytes, MAX_TRACE_BYTES)
        // For example, 20 MiB real becomes 15 MiB declared, and streamTo then sends only the first
        // 15 MiB.
        if (realBytes > MAX_TRACE_BYTES) {
            warn(logger, "LCQ-Core", "client", "Trace over ${MAX_TRACE_BYTES}B cap — truncating to $capped bytes")
            diagnostics.reportException(RuntimeException("Trace over cap: bytes=$realBytes"), "client", "trace-truncated")
        }
        return TraceResolution.Present(capped, source)
    }

    private companion object {
        /**
         * 15 × 1024 × 1024 = 15,728,640 bytes. The L suffix keeps the comparisons in Long.
         */
        const val MAX_TRACE_BYTES = 15 * 1024 * 1024L
    }
}
