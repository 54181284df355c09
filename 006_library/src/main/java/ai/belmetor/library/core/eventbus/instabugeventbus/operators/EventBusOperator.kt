/*
 * Wraps a bus in a Distinct or DistinctBy operator, which drops consecutive repeats of each event
 * or its key.
 */
package ai.belmetor.library.core.eventbus.instabugeventbus.operators

import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus

internal fun <T> InstabugEventBus<T>.distinct(): Distinct<T> {
    return Distinct(this)
}

internal fun <T, Y> InstabugEventBus<T>.distinctBy(key: (T) -> Y): DistinctBy<T, Y> {
    return DistinctBy(this, key)
}
