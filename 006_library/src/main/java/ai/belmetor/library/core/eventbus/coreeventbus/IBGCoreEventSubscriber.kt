package ai.belmetor.library.core.eventbus.coreeventbus

import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import ai.belmetor.library.core.eventbus.eventpublisher.Subscriber

/**
 * Subscribers join the single IBGCoreEventBus object. Keep the returned disposable, since
 * disposing it is how a subscriber unsubscribes.
 */
object IBGCoreEventSubscriber {
    /**
     * External client classes can use this subscribe to the events dispatched by the SDK
     * The event bus is a singleton that will be used to communicate between the different modules of the SDK
     *
     * @param subscriber The events consumer to be run on the bus.
     * @return [IBGDisposable] to be used to dispose/unsubscribe from the bus.
     */
    @JvmStatic
    fun subscribe(subscriber: Subscriber<IBGSdkCoreEvent>): IBGDisposable =
        IBGCoreEventBus.subscribe(subscriber)
}
