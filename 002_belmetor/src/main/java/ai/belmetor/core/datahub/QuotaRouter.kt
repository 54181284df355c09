package ai.belmetor.core.datahub

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.sdklogger.warn
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Quota-aware implementation of [BatchPipeline].
 *
 * Quotas:
 * - [streamingQuotaBytes] — streaming-class bytes written to LIVE, counted
 *   from the byte count the bucket reports back per routed write.
 * - [telemetryQuotaCount] — telemetry-class entries written to LIVE.
 * Both counters are reset by [flush].
 *
 * Decisions:
 * - STREAMING and allowed TELEMETRY, streaming under cap → `(LIVE, STREAMING | TELEMETRY)`
 * - STREAMING and allowed TELEMETRY, streaming over cap, telemetry under cap
 *   → `[(TOMBSTONE, STREAMING), (LIVE, TELEMETRY)]`
 * - STREAMING and allowed TELEMETRY, both over cap → `(TOMBSTONE, STREAMING)`
 * - STREAMING only → `(LIVE, STREAMING)` under cap, else `(TOMBSTONE, STREAMING)`
 * - allowed TELEMETRY only → `(LIVE, TELEMETRY)` under cap, else
 *   `DiscardWithDiagnostics("telemetry_quota_exhausted", {"entry_type": entry.getType()})`
 * - Anything else, or unknown purpose bits → `Discard`
 */
class QuotaRouter(
    private val streamingQuotaBytes: Long,
    private val telemetryQuotaCount: Int,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : BatchPipeline {

    @Volatile private var streamingEnabled: Boolean = true
    /**
     * Set by [setPaused]. While false, the TELEMETRY purpose bit is ignored in [route].
     */
    @Volatile private var telemetryAllowed: Boolean = false
    private val streamingBytes = AtomicLong(0L)
    private val telemetryCount = AtomicInteger(0)

    override fun route(entry: BatchItem): RoutingDecision {
        val purposes = entry.size()
        // Any unknown bit discards the whole entry, even when the STREAMING bit is also set.
        if (!validPurposes(purposes, entry.getType())) return RoutingDecision.Discard

        val hasStreaming = purposes and Purpose.STREAMING != 0
        // A TELEMETRY bit without `telemetryAllowed` counts as absent. A telemetry-only entry then
        // falls through to [unroutedDecision].
        val hasTelemetry = purposes and Purpose.TELEMETRY != 0 && telemetryAllowed

        return when {
            hasStreaming && hasTelemetry -> splitDecision()
            hasStreaming -> streamingDecision()
            hasTelemetry -> telemetryDecision(entry)
            else -> unroutedDecision(entry, purposes)
        }
    }

    private fun validPurposes(purposes: Int, entryType: String): Boolean {
        // Entries carrying bits outside STREAMING | TELEMETRY are rejected
        // and reported.
        val unknown = purposes and (Purpose.STREAMING or Purpose.TELEMETRY).inv()
        if (unknown == 0) return true
        val hex = Integer.toHexString(purposes)
        logger.error(
            LOGGER_TAG, ATTR_BUCKET, "Unknown purposes bits: 0x$hex, type=$entryType"
        )
        diagnostics.reportException(
            IllegalArgumentException("unknown purposes bits: 0x$hex"),
            ATTR_BUCKET, "unknown-purposes-bits", 1,
        )
        return false
    }

    private fun streamingDecision(): RoutingDecision {
        val bucket = if (hasStreamingCapacity()) LogicalBucket.LIVE else LogicalBucket.TOMBSTONE
        return RoutingDecision.Single(
            RoutingDecision.Write(bucket = bucket, flags = Purpose.STREAMING),
        )
    }

    /**
     * Capacity is checked here and counted later in [recordWrite]. Example: with a quota of 3, the
     * first three telemetry entries go to LIVE and the fourth is discarded with diagnostics until
     * [flush].
     */
    private fun telemetryDecision(entry: BatchItem): RoutingDecision = if (hasTelemetryCapacity()) {
        RoutingDecision.Single(
            RoutingDecision.Write(bucket = LogicalBucket.LIVE, flags = Purpose.TELEMETRY),
        )
    } else {
        RoutingDecision.DiscardWithDiagnostics(
            diagnosticKey = "telemetry_quota_exhausted",
            attributes = mapOf("entry_type" to entry.getType()),
        )
    }

    private fun splitDecision(): RoutingDecision {
        // Both capacities are read before choosing. Streaming over cap with telemetry under cap
        // yields the two-write split.
        val streamingFits = hasStreamingCapacity()
        val telemetryFits = hasTelemetryCapacity()
        return when {
            streamingFits -> RoutingDecision.Single(
                RoutingDecision.Write(
                    bucket = LogicalBucket.LIVE,
                    flags = Purpose.STREAMING or Purpose.TELEMETRY,
                ),
            )
            telemetryFits -> RoutingDecision.Multi(
                writes = listOf(
                    RoutingDecision.Write(
                        bucket = LogicalBucket.TOMBSTONE,
                        flags = Purpose.STREAMING,
                    ),
                    RoutingDecision.Write(
                        bucket = LogicalBucket.LIVE,
                        flags = Purpose.TELEMETRY,
                    ),
                ),
            )
            else -> RoutingDecision.Single(
                RoutingDecision.Write(
                    bucket = LogicalBucket.TOMBSTONE,
                    flags = Purpose.STREAMING,
                ),
            )
        }
    }

    private fun unroutedDecision(entry: BatchItem, rawPurposes: Int): RoutingDecision {
        // Either no purposes or telemetry without consent; both are discarded.
        if (rawPurposes and Purpose.TELEMETRY != 0) {
            logger.debug(
                LOGGER_TAG, ATTR_BUCKET,
                "Telemetry disabled — dropping pure-telemetry entry type=${entry.getType()}"
            )
        } else {
            logger.warn(
                LOGGER_TAG, ATTR_BUCKET,
                "Entry has no purposes set: type=${entry.getType()}, purposes=${entry.size()}"
            )
        }
        return RoutingDecision.Discard
    }

    override fun recordWrite(write: RoutingDecision.Write, bytesWritten: Long) {
        // TOMBSTONE writes never consume quota. A combined LIVE write counts against both quotas.
        if (write.bucket != LogicalBucket.LIVE) return
        if (write.flags and Purpose.STREAMING != 0) {
            // The cap is checked before the write, so the last admitted write can overshoot.
            // Example: quota 1000 with 900 used, then a 500-byte write, leaves 1400 used, and
            // later streaming goes to TOMBSTONE.
            streamingBytes.addAndGet(bytesWritten)
        }
        if (write.flags and Purpose.TELEMETRY != 0) {
            telemetryCount.incrementAndGet()
        }
    }

    override fun setPaused(allowed: Boolean) {
        telemetryAllowed = allowed
        logger.info(LOGGER_TAG, ATTR_BUCKET, "Telemetry allowed → $allowed")
    }

    override fun flush() {
        // Reset both quota counters.
        streamingBytes.set(0L)
        telemetryCount.set(0)
        logger.info(LOGGER_TAG, ATTR_BUCKET, "Quotas reset (streaming, telemetry)")
    }

    // Streaming capacity also requires streaming to be enabled.
    private fun hasStreamingCapacity(): Boolean = streamingEnabled && streamingBytes.get() < streamingQuotaBytes
    private fun hasTelemetryCapacity(): Boolean = telemetryCount.get() < telemetryQuotaCount

    companion object {
        private const val LOGGER_TAG = "LCQ-Core"
        private const val ATTR_BUCKET = "hub"
    }
}
