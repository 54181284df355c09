/*
 * Turns the remote "session" JSON section into a SessionConfig snapshot. Each resolve() call
 * re-parses only when the resolved config carries a remote object, keeps that parse in
 * sectionConfig, and publishes a fresh snapshot through the volatile current property. Parsing
 * falls back to BECeiling.DEFAULT key by key.
 */
package ai.belmetor.core.session.config

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import org.json.JSONObject

internal class SessionConfigurator : Configurator<SessionConfig> {

    /**
     * Values parsed from the remote "session" section.
     */
    data class BECeiling(
        val stitchingEnabled: Boolean,
        val stitchingTimeoutMicros: Long,
        val periodicDurationCaptureMicros: Long,
        val periodicDurationCaptureBgMicros: Long,
        val manualModeEnabled: Boolean,
        val sessionFileCap: Int,
    ) {
        companion object {
            val DEFAULT = BECeiling(
                stitchingEnabled = true,
                stitchingTimeoutMicros = 30L * 60L * 1_000_000L, // 30 min
                periodicDurationCaptureMicros = 2L * 1_000_000L, // 2 sec
                periodicDurationCaptureBgMicros = 20L * 1_000_000L, // 20 sec
                manualModeEnabled = false,
                sessionFileCap = 100,
            )
        }
    }

    /**
     * Last parsed remote session section, used to derive the next snapshot.
     */
    private var sectionConfig: BECeiling = BECeiling.DEFAULT

    /**
     * The snapshot handed to consumers via current. Replaced each resolve().
     * Initialized to the default before the first resolve().
     */
    @Volatile
    override var current: SessionConfig = SessionConfig.getDefault()
        private set

    /**
     * Serializes concurrent resolve() calls so one call's sectionConfig update and snapshot
     * publication never interleave with another's.
     */
    @Synchronized
    override fun resolve(config: ResolvedConfig) {
        // With no remote config, the previous parse (or the default) is republished unchanged. A
        // remote object lacking "session" resets to defaults, since optJSONObject then yields
        // null.
        config.remoteConfig()?.let { sectionConfig = parseSection(it.optJSONObject("session")) }
        // A new instance is published on every call, even when the values are unchanged.
        current = SessionConfig(
            stitchingEnabled = sectionConfig.stitchingEnabled,
            stitchingTimeoutMicros = sectionConfig.stitchingTimeoutMicros,
            periodicDurationCaptureMicros = sectionConfig.periodicDurationCaptureMicros,
            periodicDurationCaptureBgMicros = sectionConfig.periodicDurationCaptureBgMicros,
            manualModeEnabled = sectionConfig.manualModeEnabled,
            sessionFileCap = sectionConfig.sessionFileCap,
        )
    }

    // ------------------ Section parsing ------------------------
    // A null section yields the defaults.
    private fun parseSection(section: JSONObject?): BECeiling {
        if (section == null) return BECeiling.DEFAULT
        // Example: stitching_timeout_mus = -5 and periodic_duration_capture_mus = -3 give
        // 1,800,000,000 (fallback) and 0 (clamped). Timeouts and caps must be positive, while
        // capture intervals may be zero.
        return BECeiling(
            stitchingEnabled = section.optBoolean("stitching_enabled", BECeiling.DEFAULT.stitchingEnabled),
            stitchingTimeoutMicros = section.optPositiveLong("stitching_timeout_mus", BECeiling.DEFAULT.stitchingTimeoutMicros),
            periodicDurationCaptureMicros = section.optLong("periodic_duration_capture_mus", BECeiling.DEFAULT.periodicDurationCaptureMicros).coerceAtLeast(0L),
            periodicDurationCaptureBgMicros = section.optLong("periodic_duration_capture_bg_mus", BECeiling.DEFAULT.periodicDurationCaptureBgMicros).coerceAtLeast(0L),
            manualModeEnabled = section.optBoolean("control_session_manually", BECeiling.DEFAULT.manualModeEnabled),
            sessionFileCap = section.optPositiveInt("session_store_limit", BECeiling.DEFAULT.sessionFileCap),
        )
    }

    private fun JSONObject.optPositiveInt(key: String, fallback: Int): Int {
        val v = optInt(key, fallback)
        // Non-positive values are replaced by the fallback, not clamped. For example,
        // session_store_limit = 0 becomes 100.
        return if (v <= 0) fallback else v
    }

    private fun JSONObject.optPositiveLong(key: String, fallback: Long): Long {
        val v = optLong(key, fallback)
        // Same rule for longs. A stitching timeout of 0 falls back to the default.
        return if (v <= 0L) fallback else v
    }

    companion object
}
