package ai.belmetor.library.core.eventbus.coreeventbus

object IBGCoreEventPublisher {
    /**
     * External client classes can use this to post SDK events to the core event bus.
     * The event bus is a singleton that will be used to communicate between
     * the different modules of the SDK.
     *
     * @param event The event to be dispatched to the bus. It should be a subclass of [IBGSdkCoreEvent]
     */
    @JvmStatic
    fun post(event: IBGSdkCoreEvent){
        // Posts to the same IBGCoreEventBus object that IBGCoreEventSubscriber subscribes to.
        IBGCoreEventBus.post(event)
    }
}
