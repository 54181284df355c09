package ai.belmetor.core.runtime

/**
 * The Phoenix operations settings.
 *
 * [gracePeriodMs] is how long the conductor waits after backgrounding before it ends the background
 * transaction. [screenOffAsBackground], when on, makes screen-off count as background.
 */
public data class OperationsConfig(
    val gracePeriodMs: Long,
    val screenOffAsBackground: Boolean,
) {
    public companion object {
        /**
         * The default grace is 30 s (30_000 ms), and screen-off counts as background.
         */
        public val DEFAULT: OperationsConfig = OperationsConfig(gracePeriodMs = 30_000L, screenOffAsBackground = true)
    }
}
