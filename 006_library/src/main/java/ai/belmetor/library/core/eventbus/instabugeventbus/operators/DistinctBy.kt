package ai.belmetor.library.core.eventbus.instabugeventbus.operators

import ai.belmetor.library.core.eventbus.instabugeventbus.AbstractOperatorEventBus
import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus

internal class DistinctBy<T, Y>(
    source: InstabugEventBus<T>,
    private val key: (T) -> Y
) : AbstractOperatorEventBus<T, T>(source) {

    /**
     * Starts as null, so a first event whose key is null is dropped.
     */
    private var lastItem: Y? = null

    override fun handleEvent(event: T) {
        // The key is computed once per event. Only the key decides, so events with equal keys are
        // dropped even when the events differ.
        val key = key.invoke(event)
        event.takeIf { key != lastItem }?.let {
            lastItem = key
            post(it)
        }
    }
}
