package ai.belmetor.library.core.eventbus.instabugeventbus.operators

import ai.belmetor.library.core.eventbus.instabugeventbus.AbstractOperatorEventBus
import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus

/**
 * Suppresses only consecutive repeats, compared with equals. The same value can pass again after a
 * different one. Because the last value starts as null, a leading null event is dropped.
 */
internal class Distinct<T>(source: InstabugEventBus<T>) : AbstractOperatorEventBus<T, T>(source) {

    private var lastEvent: T? = null

    override fun handleEvent(event: T) {
        // An event is posted only when it differs from the last one posted.
        event.takeIf { it != lastEvent }?.let {
            lastEvent = it
            post(it)
        }
    }
}
