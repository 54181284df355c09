/*
 * Contract for a typed publisher: post events or errors, and subscribe with a disposable returned.
 */
package ai.belmetor.library.core.eventbus.eventpublisher

internal interface EventPublisher<T> {
    fun post(event: T)

    fun postError(throwable: Throwable)

    fun subscribe(subscriber: Subscriber<T>): IBGDisposable
}
