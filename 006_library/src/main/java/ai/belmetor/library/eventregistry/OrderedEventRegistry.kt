/*
 * Delivers each event to registered consumers by queuing a ListenersNotifier task on the
 * OrderedExecutorService under executorKey, so consumers run on that executor instead of the
 * caller's thread. The task reads the registry's listener list when it runs, not when notifyEvent
 * is called. An exception from one consumer is swallowed so the rest still receive the event;
 * anything else thrown during the pass is reported and logged.
 */
package ai.belmetor.library.eventregistry

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import ai.belmetor.library.util.threading.OrderedExecutorService
import androidx.core.util.Consumer
import java.util.concurrent.CopyOnWriteArrayList

internal class OrderedEventRegistry<EventType>(
    private val executor: OrderedExecutorService,
    private val executorErrorMessage: String = "Failed to notify listeners",
    private val executorKey: String = "ORDERED_EVENT_REGISTRY",
) : EventRegistry<EventType> {
    // Listeners are notified from a snapshot of this list without taking locks, so a consumer
    // that has just been unregistered may still receive an event.
    private val listeners = CopyOnWriteArrayList<Consumer<EventType>>()

    /**
     * Only the event is captured here, so a consumer added after this call but before the task
     * runs is still notified.
     */
    override fun notifyEvent(event: EventType) {
        executor.execute(
            executorKey,
            ListenersNotifier(
                executor,
                "BELMETOR-Core",
                executorErrorMessage,
                this,
                event
            )
        )
    }

    /**
     * addIfAbsent makes a second registration of the same consumer return false, so that consumer
     * receives each event only once.
     */
    override fun addListener(consumer: Consumer<EventType>): Boolean = listeners.addIfAbsent(consumer)

    /**
     * Returns false when the consumer was not registered.
     */
    override fun removeListener(consumer: Consumer<EventType>): Boolean = listeners.remove(consumer)

    private class ListenersNotifier<EventType>(
        private val executor: OrderedExecutorService,
        private val tag: String,
        private val errorMessage: String,
        private val registry: OrderedEventRegistry<EventType>,
        private val event: EventType,
    ) : Runnable {
        // The outer catch only handles what escapes the per-consumer catch, such as a failure
        // while iterating.
        override fun run() = try {
            registry.listeners.forEach { consumer ->
                try {
                    consumer.accept(event)
                } catch (e: Throwable) {
                    // A failing listener does not stop the remaining ones from being notified
                }
            }
        } catch (e: Throwable) {
            val message = constructErrorMessage(errorMessage, e)
            e.let {
                InstabugCore.reportError(it, message)
                BelmetorSDKLogger.e(tag, message, e)
            }
        }
    }
}
