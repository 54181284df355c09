/*
 * Drives QuotaRouter directly with fake entries. route decides LIVE, TOMBSTONE, a split or a
 * discard from counters that only recordWrite updates, which is why the tests alternate route and
 * recordWrite. flush resets the streaming usage. setPaused(true) is what lets the telemetry bit
 * take effect.
 */
package ai.belmetor.core.datahub

import ai.belmetor.core.datahub.LogicalBucket.LIVE
import ai.belmetor.core.datahub.LogicalBucket.TOMBSTONE
import ai.belmetor.core.datahub.Purpose.STREAMING
import ai.belmetor.core.datahub.Purpose.TELEMETRY
import ai.belmetor.core.datahub.RoutingDecision.Write
import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.sdklogger.DefaultLogger
import android.util.JsonWriter
import org.junit.Assert.assertEquals
import org.junit.Test

class QuotaRouterTest {
    /**
     * The router reads an entry's purpose bits from size(), so each fake entry returns the bitmask
     * it is given.
     */
    private fun entry(purposes: Int) = object : BatchItem {
        override fun getType() = "NAVIGATION"
        override fun size() = purposes
        override fun getMeta(): BatchEntry? = null
        override fun writeTo(jsonWriter: JsonWriter, index: Int) = Unit
    }

    private fun single(bucket: Int, flags: Int) = RoutingDecision.Single(Write(bucket, flags))

    /**
     * The streaming quota is 100 bytes and the telemetry quota is a single write.
     */
    private val router = QuotaRouter(
        streamingQuotaBytes = 100,
        telemetryQuotaCount = 1,
        logger = DefaultLogger(Int.MAX_VALUE),
        diagnostics = NoOpDiagnosticsRecorder,
    )

    @Test
    fun streamingGoesLiveUntilItsQuotaThenToTheTombstone() {
        assertEquals(single(LIVE, STREAMING), router.route(entry(STREAMING)))
        // TOMBSTONE writes use no quota.
        router.recordWrite(Write(TOMBSTONE, STREAMING), 500)
        assertEquals(single(LIVE, STREAMING), router.route(entry(STREAMING)))
        // 100 recorded bytes reach the 100-byte quota, so the next streaming entry goes to
        // TOMBSTONE.
        router.recordWrite(Write(LIVE, STREAMING), 100)
        assertEquals(single(TOMBSTONE, STREAMING), router.route(entry(STREAMING)))
        // flush clears the streaming usage, and entries go LIVE again.
        router.flush()
        assertEquals(single(LIVE, STREAMING), router.route(entry(STREAMING)))
    }

    @Test
    fun telemetryCountsOnlyWhileAllowedAndSplitsOffTheStreamingHalfOverQuota() {
        // Not allowed: the telemetry bit is ignored.
        assertEquals(single(LIVE, STREAMING), router.route(entry(STREAMING or TELEMETRY)))
        // A telemetry-only entry routed while not paused has nothing left to write, so it is
        // discarded without diagnostics.
        assertEquals(RoutingDecision.Discard, router.route(entry(TELEMETRY)))

        router.setPaused(true)
        assertEquals(single(LIVE, STREAMING or TELEMETRY), router.route(entry(STREAMING or TELEMETRY)))
        router.recordWrite(Write(LIVE, STREAMING), 100)
        // Over the streaming quota, a dual-purpose entry splits: its streaming half goes to
        // TOMBSTONE while its telemetry half still goes LIVE.
        assertEquals(
            RoutingDecision.Multi(listOf(Write(TOMBSTONE, STREAMING), Write(LIVE, TELEMETRY))),
            router.route(entry(STREAMING or TELEMETRY)),
        )
        // One telemetry write uses up the count quota of 1. From then on, a dual-purpose entry
        // keeps only its streaming half, and a telemetry-only entry is discarded with a diagnostic
        // that names its type.
        router.recordWrite(Write(LIVE, TELEMETRY), 10)
        assertEquals(single(TOMBSTONE, STREAMING), router.route(entry(STREAMING or TELEMETRY)))
        assertEquals(
            RoutingDecision.DiscardWithDiagnostics("telemetry_quota_exhausted", mapOf("entry_type" to "NAVIGATION")),
            router.route(entry(TELEMETRY)),
        )
    }

    @Test
    fun entriesWithUnknownOrNoPurposesAreDiscarded() {
        // An unknown bit (4) discards the entry even when STREAMING is also set, and so does an
        // empty purpose set.
        assertEquals(RoutingDecision.Discard, router.route(entry(STREAMING or 4)))
        assertEquals(RoutingDecision.Discard, router.route(entry(0)))
    }
}
