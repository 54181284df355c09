package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.util.ReceivePredicate

// throttling mode 1 means throttling is switched on
private val SessionReplayConfigurations.checkThrottlingEnabled: Boolean
    get() = throttlingMode == 1

/**
 * Any throttling mode other than 1 leaves throttling off.
 */
val SessionReplayConfigurations.isThrottlingEnabled: Boolean
    get() = checkThrottlingEnabled

/**
 * Wraps the arguments in LogThrottle.Input so any predicate of that type can be queried directly.
 */
fun ReceivePredicate<LogThrottle.Input>.shouldLogFor(
    source: Int,
    lastLogTime: Long
): Boolean = invoke(LogThrottle.Input(source, lastLogTime))
