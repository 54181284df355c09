package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.util.ReceivePredicate

// the interactions capturing mode (1) is throttled
private val SessionReplayConfigurations.checkThrottlingEnabled: Boolean
    get() = getEffectiveScreenshotsMode() == 1

/**
 * Any capturing mode other than 1 leaves throttling off.
 */
internal val SessionReplayConfigurations.isThrottlingEnabled: Boolean
    get() = checkThrottlingEnabled

/**
 * Wraps the arguments in LogThrottle.Input so any predicate of that type can be queried directly.
 */
internal fun ReceivePredicate<LogThrottle.Input>.shouldLogFor(
    source: Int,
    lastLogTime: Long
): Boolean = invoke(LogThrottle.Input(source, lastLogTime))
