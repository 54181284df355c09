package ai.belmetor.library.core.eventbus.instabugeventbus.operators

import ai.belmetor.library.core.eventbus.instabugeventbus.AbstractOperatorEventBus
import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus

/**
 * Suppresses only consecutive repeats, compared with equals. The same value can pass again after a
 * different one.
 */
internal class Distinct<T>(source: InstabugEventBus<T>) : AbstractOperatorEventBus<T, T>(source) {

    // Starts as a value no event equals, so the first event passes, a null one included.
    private var lastEvent: Any? = Any()

    override fun handleEvent(event: T) {
        // An event is posted only when it differs from the last one posted.
        if (event != lastEvent) {
            lastEvent = event
            post(event)
        }
    }
}
