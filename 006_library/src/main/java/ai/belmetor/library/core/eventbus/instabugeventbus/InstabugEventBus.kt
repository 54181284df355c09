/*
 * Forwards posts and subscriptions to a publisher each bus creates for itself, so every instance
 * keeps its own subscriber set.
 */
package ai.belmetor.library.core.eventbus.instabugeventbus

import ai.belmetor.library.core.eventbus.eventpublisher.EventPublisher
import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import ai.belmetor.library.core.eventbus.eventpublisher.Subscriber

internal open class InstabugEventBus<T> {
    private val eventPublisher: EventPublisher<T> = EventBusEventPublisher()

    /**
     * Any subtype of T may be posted and is delivered as T.
     */
    open fun <E : T> post(event: E) {
        eventPublisher.post(event)
    }

    open fun subscribe(subscriber: Subscriber<T>): IBGDisposable = eventPublisher.subscribe(subscriber)
}
