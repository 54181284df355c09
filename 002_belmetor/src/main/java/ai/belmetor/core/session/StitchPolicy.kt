/*
 * Returns true only when stitching is enabled, lastFgMicros is set, and the gap fits
 * stitchingTimeoutMicros.
 */
package ai.belmetor.core.session

import ai.belmetor.core.session.config.SessionConfig

/** First-match evaluator — first matching condition wins. */
internal object StitchPolicy {
    private const val MICROS_UNSET = -1L

    fun shouldStitch(
        fgEntryMicros: Long,
        lastFgMicros: Long,
        config: SessionConfig,
    ): Boolean =
        when {
            !config.stitchingEnabled -> false
            lastFgMicros == MICROS_UNSET -> false
            // E.g. timeout 30_000_000: entry 100_000_000 after 80_000_000 gives 20_000_000,
            // stitched; a negative gap is not.
            fgEntryMicros - lastFgMicros in 0L..config.stitchingTimeoutMicros -> true
            else -> false
        }
}
