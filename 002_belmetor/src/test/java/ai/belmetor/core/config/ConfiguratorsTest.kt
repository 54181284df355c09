/*
 * Feeds JSON configs through each remote-config Configurator and checks the typed value it ends
 * on. after resolves each JSON in order and returns current, so a trailing null checks that a
 * config with no JSON keeps the last value, and "{}" checks that one without the section resets
 * it.
 */
package ai.belmetor.core.config

import ai.belmetor.core.datahub.DataHubConfigurator
import ai.belmetor.core.datahub.TombstonePartitionPolicy
import ai.belmetor.core.datahub.dev.FakeGeneratorConfig
import ai.belmetor.core.datahub.dev.FakeGeneratorConfigurator
import ai.belmetor.core.runtime.OperationsConfig
import ai.belmetor.core.runtime.OperationsConfigurator
import ai.belmetor.core.session.config.SessionConfig
import ai.belmetor.core.session.config.SessionConfigurator
import ai.belmetor.core.transport.TransportConfigProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The remote-config slices: bad values fall back per key, a config without the section resets, none keeps the last. */
class ConfiguratorsTest {
    /**
     * A null json gives a ResolvedConfig without remote config; the runtime overrides are always
     * empty here.
     */
    private fun remote(json: String?) = ResolvedConfig(json?.let(::JSONObject), ConfigSnapshot(emptyMap()))

    private fun <T> Configurator<T>.after(vararg json: String?): T {
        json.forEach { resolve(remote(it)) }
        return current
    }

    @Test
    fun operations() {
        val c = OperationsConfigurator()
        // 5 000 000 µs becomes 5 000, so this slice holds milliseconds, and the null that follows
        // keeps that value.
        assertEquals(OperationsConfig(5_000, false),
            c.after("""{"ops_coordinator":{"bg_extension_time_mus":5000000,"screen_off_enabled":false}}""", null))
        // The negative time is replaced by 30 000, while screen_off_enabled false is kept.
        assertEquals(OperationsConfig(30_000, false), c.after("""{"ops_coordinator":{"bg_extension_time_mus":-1,"screen_off_enabled":false}}"""))
        assertEquals(OperationsConfig.DEFAULT, c.after("{}"))
    }

    @Test
    fun session() {
        val c = SessionConfigurator()
        val s = c.after("""{"session":{"stitching_timeout_mus":0,"periodic_duration_capture_mus":-5,"session_store_limit":0,"control_session_manually":true}}""", null)
        // The zero timeout and zero store limit fall back to defaults, the negative capture
        // duration ends up as 0, and the manual flag is kept.
        assertEquals(SessionConfig.getDefault().copy(periodicDurationCaptureMicros = 0, manualModeEnabled = true), s)
        assertEquals(SessionConfig.getDefault(), c.after("{}"))
    }

    @Test
    fun fakeGenerator() {
        val c = FakeGeneratorConfigurator()
        assertEquals(FakeGeneratorConfig(true, 2000, 5, 0, true),
            c.after("""{"fake_generator":{"enabled":true,"cadence_mus":0,"burst":-1,"bg_cadence_mus":-3}}""", null))
        assertEquals(FakeGeneratorConfig.DEFAULT, c.after("{}"))
    }

    @Test
    fun dataHub() {
        val c = DataHubConfigurator()
        val hub = c.after(
            """{"data_hub":{"streaming_quota_uncompressed_bytes":1000,"streaming_overflow_threshold_uncompressed_bytes":5000,
               "internal_magic_numbers":{"submit_queue_capacity":0},
               "tombstone_policies":{"navigations":{"capacity":10,"retained_batches":2},"network":{"capacity":-1},"unknown":{}}}}""",
            null,
        )
        assertEquals(1000L, hub.streamingQuotaBytes)
        // The overflow threshold of 5000 comes out equal to the 1000 quota.
        assertEquals(1000L, hub.streamingOverflowThresholdBytes)
        // A zero submit-queue capacity falls back to 2048.
        assertEquals(2048, hub.submitQueueCapacity)
        // Policy keys map to type names, so "navigations" is read under "NAVIGATION".
        assertEquals(TombstonePartitionPolicy(10, 2), hub.perTypeTombstonePolicies["NAVIGATION"])
        // The negative capacity gives the network policy the values 300 and 6.
        assertEquals(TombstonePartitionPolicy(300, 6), hub.perTypeTombstonePolicies["NETWORK"])
        assertEquals(DataHubConfigurator().current, c.after("{}"))
    }

    @Test
    fun transport() {
        val c = TransportConfigProvider()
        val t = c.after("""{"transport":{"max_retries":0,"retry_backoff_multiplier":0.5,"max_outbox_entries":7}}""", null)
        // The zero retries and the 0.5 multiplier keep their defaults; only max_outbox_entries is
        // taken.
        assertEquals(TransportConfigProvider().current.copy(maxOutboxEntries = 7), t)
        // Values the transport can't run with (a sub-millisecond delay, a max delay below the initial one) keep the defaults.
        assertEquals(TransportConfigProvider().current, c.after("""{"transport":{"initial_retry_delay_mus":500}}"""))
        assertEquals(TransportConfigProvider().current, c.after("""{"transport":{"initial_retry_delay_mus":5000000,"max_retry_delay_mus":1000000}}"""))
    }
}
