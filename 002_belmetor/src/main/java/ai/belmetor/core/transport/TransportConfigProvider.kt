package ai.belmetor.core.transport

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import org.json.JSONObject

/**
 * Resolves transport tunables from the `transport` section of the remote config.
 *
 * Missing, non-positive or invalid values keep their defaults.
 */
public class TransportConfigProvider : Configurator<TransportConfig> {
    @Synchronized
    override fun resolve(config: ResolvedConfig) {
        // A null remote config keeps the previous ceiling. A remote config without a "transport"
        // section, or one that gives a TransportConfig that can't be built, resets everything to
        // the defaults.
        config
            .remoteConfig()
            ?.let { remote ->
                ceiling = parse(remote.optJSONObject("transport")).takeIf { runCatching { it.toConfig() }.isSuccess }
                    ?: BECeiling.default
            }
        current = ceiling.toConfig()
    }

    /**
     * Truncating conversion: 1_000_000 µs becomes 1000 ms, and 60_000_000 µs becomes 60 s. Values
     * under 1000 µs (or under 1_000_000 µs for the rate limit) become 0, which TransportConfig's
     * init rejects; resolve then keeps the defaults.
     */
    private fun BECeiling.toConfig(): TransportConfig =
        TransportConfig(
            maxRetries = maxRetries,
            initialRetryDelayMs = initialRetryDelayMus / 1_000L,
            maxRetryDelayMs = maxRetryDelayMus / 1_000L,
            retryBackoffMultiplier = retryBackoffMultiplier,
            defaultRateLimitSeconds = defaultRateLimitMus / 1_000_000L,
            maxOutboxEntries = maxOutboxEntries,
        )

    /** Internal-only mutable ceiling holder. */
    private var ceiling: BECeiling = BECeiling.default

    /**
     * Volatile so readers see the swap without a lock. This is a lock-free read, so it may return
     * the config from just before a concurrent resolve.
     */
    @Volatile override var current: TransportConfig = ceiling.toConfig()
        private set

    /** The ceiling, all values micro-units (µs / count). */
    public data class BECeiling(
        val maxRetries: Int,
        val initialRetryDelayMus: Long,
        val maxRetryDelayMus: Long,
        val retryBackoffMultiplier: Double,
        val defaultRateLimitMus: Long,
        val maxOutboxEntries: Int,
    ) {
        public companion object {
            public val default: BECeiling =
                BECeiling(3, 1_000_000, 30_000_000, 2.0, 60_000_000, 500)
        }
    }

    /**
     * Parses a ceiling from the transport section.
     *
     * A missing section yields the defaults; a missing or non-positive value,
     * or a multiplier below 1.0 or NaN, keeps its default.
     */
    private fun parse(section: JSONObject?): BECeiling {
        if (section == null) return BECeiling.default
        // Each field falls back on its own. There is no cross-check, so a max delay below the
        // initial delay passes here and is rejected in resolve.
        return BECeiling(
            maxRetries = section.optPositiveInt("max_retries", BECeiling.default.maxRetries),
            initialRetryDelayMus =
            section.optPositiveLong(
                "initial_retry_delay_mus",
                BECeiling.default.initialRetryDelayMus,
            ),
            maxRetryDelayMus =
            section.optPositiveLong(
                "max_retry_delay_mus",
                BECeiling.default.maxRetryDelayMus,
            ),
            retryBackoffMultiplier =
            section.optValidMultiplier(
                "retry_backoff_multiplier",
                BECeiling.default.retryBackoffMultiplier,
            ),
            defaultRateLimitMus =
            section.optPositiveLong(
                "default_rate_limit_mus",
                BECeiling.default.defaultRateLimitMus,
            ),
            maxOutboxEntries =
            section.optPositiveInt(
                "max_outbox_entries",
                BECeiling.default.maxOutboxEntries,
            ),
        )
    }

    /** `optInt` + clamp-up: a missing/non-positive value keeps the default. */
    private fun JSONObject.optPositiveInt(key: String, default: Int): Int {
        // With this rule, a remote 0 for max_retries becomes 3, so zero retries can't be set
        // remotely.
        val value = optInt(key, default)
        return if (value > 0) value else default
    }

    /** `optLong` + clamp-up: a missing/non-positive value keeps the default. */
    private fun JSONObject.optPositiveLong(key: String, default: Long): Long {
        val value = optLong(key, default)
        return if (value > 0) value else default
    }

    /**
     * `optDouble` + clamp-up: a missing value keeps the default; a set value
     * below `1.0` (or NaN) is invalid and clamps up to the default.
     */
    private fun JSONObject.optValidMultiplier(key: String, default: Double): Double {
        val value = optDouble(key, default)
        // The NaN test is needed because NaN < 1.0 is false.
        return if (value.isNaN() || value < 1.0) default else value
    }

    public companion object
}
