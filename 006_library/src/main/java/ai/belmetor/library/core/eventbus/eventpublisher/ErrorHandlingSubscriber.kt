/*
 * Subscribers of this kind also receive the throwables passed to postError.
 */
package ai.belmetor.library.core.eventbus.eventpublisher

internal interface ErrorHandlingSubscriber<T> : Subscriber<T> {
    fun onError(throwable: Throwable)
}
