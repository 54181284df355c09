/*
 * Immutable snapshot of session settings, with timings in microseconds, plus one shared default
 * instance.
 */
package ai.belmetor.core.session.config

/**
 * Session configuration snapshot published by [SessionConfigurator].
 */
data class SessionConfig(
    val stitchingEnabled: Boolean,
    val stitchingTimeoutMicros: Long,
    val periodicDurationCaptureMicros: Long,
    val periodicDurationCaptureBgMicros: Long,
    val manualModeEnabled: Boolean,
    val sessionFileCap: Int,
) {
    companion object {
        /**
         * Defaults: a 30*60*1,000,000 = 1,800,000,000 µs stitching timeout, 2 s foreground and 20
         * s background capture intervals, and a cap of 100.
         */
        private val DEFAULT = SessionConfig(
            stitchingEnabled = true,
            stitchingTimeoutMicros = 30L * 60L * 1_000_000L,
            periodicDurationCaptureMicros = 2L * 1_000_000L,
            periodicDurationCaptureBgMicros = 20L * 1_000_000L,
            manualModeEnabled = false,
            sessionFileCap = 100,
        )

        fun getDefault(): SessionConfig = DEFAULT
    }
}
