/*
 * Decides whether a session replay log may be recorded, acting as a predicate over the log's
 * source and the time of the last log.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.util.ReceivePredicate

internal class LogThrottle(
    private val configurations: SessionReplayConfigurations
) : ReceivePredicate<LogThrottle.Input> {
    data class Input(
        val source: Int,
        val lastLogTime: Long
    )
    fun shouldLog(input: Input): Boolean = with(input) {
        when {
            // This is checked first, so a busy foreground blocks even sources 0 and 1.
            InstabugCore.isForegroundBusy() -> false
            // sources 0 and 1 are never throttled
            source == 0 -> true
            source == 1 -> true
            !configurations.isThrottlingEnabled -> true
            // Example: with a 500 ms debounce and the last log at 1000, a log at 1400 is dropped
            // and one at 1500 passes.
            System.currentTimeMillis() < lastLogTime + configurations.debouncingDuration -> false
            else -> true
        }
    }

    override fun invoke(input: Input): Boolean = shouldLog(input)
}
