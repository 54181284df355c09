package ai.belmetor.core.datahub.dev

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import org.json.JSONObject

/**
 * Two-tier resolution: baked-in defaults form the *ceiling*; the
 * `fake_generator` block of the remote config replaces the ceiling
 * on each [resolve].
 */
internal class FakeGeneratorConfigurator : Configurator<FakeGeneratorConfig> {
    /**
     * Server-set ceiling. Defaults to [BECeiling.DEFAULT]; replaced
     * (not merged) when a remote config arrives. When the remote
     * config omits the `fake_generator` block, the ceiling resets to
     * [BECeiling.DEFAULT]; a null remote config leaves it unchanged.
     */
    private var ceiling: BECeiling = BECeiling.DEFAULT

    /**
     * Volatile lets readers of current see the latest config without taking the lock that resolve
     * holds.
     */
    @Volatile
    private var currentConfig: FakeGeneratorConfig = toConfig(ceiling)

    override val current: FakeGeneratorConfig
        get() = currentConfig

    @Synchronized
    override fun resolve(config: ResolvedConfig) {
        // A null remote config keeps the previous ceiling, but currentConfig is still rebuilt from
        // it.
        val remote = config.remoteConfig()
        if (remote != null) {
            // If the block is missing or is not an object, optJSONObject yields null and the
            // ceiling resets to defaults.
            ceiling = parseCeiling(remote.optJSONObject("fake_generator"))
        }
        // Integer division truncates. 2_500_999 µs becomes 2500 ms. Any cadence under 1000 µs
        // becomes 0 ms, which means no timer.
        currentConfig = toConfig(ceiling)
    }

    /** Converts the microsecond cadences of [ceiling] to milliseconds. */
    private fun toConfig(ceiling: BECeiling): FakeGeneratorConfig =
        FakeGeneratorConfig(
            enabled = ceiling.enabled,
            cadenceMs = ceiling.cadenceMus / 1000L,
            burstSize = ceiling.burst,
            bgCadenceMs = ceiling.bgCadenceMus / 1000L,
            multiPurposeEnabled = ceiling.multiPurposeEnabled,
        )

    /**
     * Build a [BECeiling] from a `fake_generator` payload. Non-positive
     * cadence and burst values fall back to [BECeiling.DEFAULT] per
     * field; a negative background cadence is clamped to 0.
     */
    private fun parseCeiling(o: JSONObject?): BECeiling {
        // The whole ceiling falls back to defaults here. The previous ceiling is not kept.
        if (o == null) return BECeiling.DEFAULT
        val d = BECeiling.DEFAULT
        // The background cadence may be 0, which stops the timer. The foreground cadence and burst
        // must be positive.
        return BECeiling(
            enabled = o.optBoolean("enabled", d.enabled),
            cadenceMus = optPositiveLong(o, "cadence_mus", d.cadenceMus),
            bgCadenceMus = o.optLong("bg_cadence_mus", d.bgCadenceMus).coerceAtLeast(0L),
            burst = optPositiveInt(o, "burst", d.burst),
            multiPurposeEnabled = o.optBoolean("multi_purpose_enabled", d.multiPurposeEnabled),
        )
    }

    private fun optPositiveLong(o: JSONObject, key: String, fallback: Long): Long {
        // A missing or non-numeric key yields the fallback. A zero or negative value is replaced
        // by it too.
        val raw: Long = o.optLong(key, fallback)
        return if (raw > 0L) raw else fallback
    }

    private fun optPositiveInt(o: JSONObject, key: String, fallback: Int): Int {
        // optInt truncates fractions, so 0.5 becomes 0 and is then replaced by the fallback.
        val raw: Int = o.optInt(key, fallback)
        return if (raw > 0) raw else fallback
    }

    /**
     * Server-set generator settings, with cadences in microseconds.
     */
    internal data class BECeiling(
        val enabled: Boolean,
        val cadenceMus: Long,
        val bgCadenceMus: Long,
        val burst: Int,
        val multiPurposeEnabled: Boolean,
    ) {
        companion object {
            /** Derived from [FakeGeneratorConfig.DEFAULT], with cadences
             *  converted to microseconds. */
            @JvmStatic
            val DEFAULT = FakeGeneratorConfig.DEFAULT.let {
                // 2000 ms becomes 2_000_000 µs. A 0 ms background cadence stays 0.
                BECeiling(
                    enabled = it.enabled,
                    cadenceMus = it.cadenceMs * 1_000L,
                    bgCadenceMus = it.bgCadenceMs * 1_000L,
                    burst = it.burstSize,
                    multiPurposeEnabled = it.multiPurposeEnabled,
                )
            }
        }
    }

    companion object
}
