/*
 * Keeps a concurrent map from each subscriber to the disposable that unregisters it, and fans
 * events out over the map's current keys. post reaches every subscriber, while postError reaches
 * only those implementing ErrorHandlingSubscriber. Each call goes through the exception handler,
 * so one failing subscriber does not stop delivery to the others.
 */
package ai.belmetor.library.core.eventbus.eventpublisher

import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import java.util.concurrent.ConcurrentHashMap

internal open class AbstractEventPublisher<T> : EventPublisher<T> {
    private val exceptionHandler
        get() = CoreServiceLocator.getEventBusExceptionHandler()

    /**
     * Values are the disposables handed back by subscribe, so a repeat subscribe returns the same
     * one.
     */
    internal val subscribers = ConcurrentHashMap<Subscriber<T>, IBGDisposable>()

    override fun post(event: T) {
        subscribers.keys.forEach { subscriber ->
            exceptionHandler.runDefensive {
                subscriber.onNewEvent(event)
            }
        }
    }

    override fun postError(throwable: Throwable) {
        subscribers.keys
            .filterIsInstance<ErrorHandlingSubscriber<*>>()
            .forEach { subscriber ->
                exceptionHandler.runDefensive {
                    subscriber.onError(throwable)
                }
            }
    }

    override fun subscribe(subscriber: Subscriber<T>): IBGDisposable {
        // Registers the subscriber once; its disposable removes it again.
        exceptionHandler.runDefensive {
            // An existing entry is kept, so a duplicate subscribe adds no second registration.
            subscribers[subscriber] ?: run {
                subscribers[subscriber] =
                    IBGDisposable {
                        // Here this is the enclosing publisher, so disposing removes the
                        // subscriber from this map.
                        removeSubscriberSafely(this, subscriber)
                    }
            }
        }

        return subscribers[subscriber]!!
    }

    private fun removeSubscriberSafely(
        publisher: AbstractEventPublisher<T>,
        subscriber: Subscriber<T>,
    ) {
        exceptionHandler.runDefensive {
            publisher.subscribers.remove(subscriber)
        }
    }
}
