package ai.belmetor.library.core.eventbus.instabugeventbus.operators

import ai.belmetor.library.core.eventbus.instabugeventbus.AbstractOperatorEventBus
import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus

internal class DistinctBy<T, Y>(
    source: InstabugEventBus<T>,
    private val key: (T) -> Y
) : AbstractOperatorEventBus<T, T>(source) {

    /**
     * Starts as a value no key equals, so the first event passes, a null key included.
     */
    private var lastItem: Any? = Any()

    override fun handleEvent(event: T) {
        // The key is computed once per event. Only the key decides, so events with equal keys are
        // dropped even when the events differ.
        val key = key.invoke(event)
        if (key != lastItem) {
            lastItem = key
            post(event)
        }
    }
}
