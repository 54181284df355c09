package ai.belmetor.core.runtime

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import org.json.JSONObject

/**
 * Resolves an [OperationsConfig] from the `ops_coordinator` section of the remote config. Absent or
 * non-positive values fall back to the defaults derived from [OperationsConfig.DEFAULT].
 */
public class OperationsConfigurator : Configurator<OperationsConfig> {

    /** Backend ceiling as received: background extension time in microseconds and the screen-off flag. */
    public data class BECeiling(
        val bgExtensionTimeMus: Long,
        val screenOffEnabled: Boolean,
    ) {
        public companion object {
            /**
             * 30_000 ms × 1000 = 30_000_000 µs, so the default ceiling converts back to exactly
             * the default 30_000 ms.
             */
            public val DEFAULT: BECeiling = BECeiling(
                bgExtensionTimeMus = OperationsConfig.DEFAULT.gracePeriodMs * 1000L,
                screenOffEnabled = OperationsConfig.DEFAULT.screenOffAsBackground,
            )
        }
    }

    /**
     * This is only written inside the synchronized resolve. It survives a resolve that has no
     * remote config.
     */
    private var ceiling: BECeiling = BECeiling.DEFAULT

    /** The operations settings derived from the last resolved ceiling. */
    @Volatile
    override var current: OperationsConfig = ceiling.toOperationsConfig()
        private set

    @Synchronized
    override fun resolve(config: ResolvedConfig) {
        // With no remote config the previous ceiling is kept. A remote config without this section
        // resets the ceiling to the defaults.
        config.remoteConfig()?.let { ceiling = parseCeiling(it.optJSONObject(REMOTE_KEY)) }
        // Integer division truncates: 45_500_000 µs gives 45_500 ms, and any value under 1_000 µs
        // gives a 0 ms grace.
        current = ceiling.toOperationsConfig()
    }

    /** Parse a ceiling section, falling back per-field to the defaults when absent or degenerate. */
    private fun parseCeiling(section: JSONObject?): BECeiling {
        // A missing section gives all defaults. A present section falls back field by field.
        if (section == null) return BECeiling.DEFAULT
        return BECeiling(
            bgExtensionTimeMus = section.optPositiveLong("bg_extension_time_mus", BECeiling.DEFAULT.bgExtensionTimeMus),
            screenOffEnabled = section.optBoolean("screen_off_enabled", BECeiling.DEFAULT.screenOffEnabled),
        )
    }

    /** Non-positive (absent/zero/negative) → fallback. */
    private fun JSONObject.optPositiveLong(
        key: String,
        fallback: Long,
    ): Long =
        optLong(key, fallback).let { if (it > 0L) it else fallback }

    /** Build the operations settings from a ceiling. */
    private fun BECeiling.toOperationsConfig(): OperationsConfig =
        OperationsConfig(
            // µs → ms.
            gracePeriodMs = bgExtensionTimeMus / 1_000L,
            screenOffAsBackground = screenOffEnabled,
        )

    public companion object {
        private const val REMOTE_KEY = "ops_coordinator"
    }
}
