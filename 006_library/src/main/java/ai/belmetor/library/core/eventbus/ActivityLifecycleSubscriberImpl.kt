/*
 * Connects the current-activity lifecycle bus to a DefaultActivityLifeCycleEventHandler. subscribe
 * registers handleEvent on CurrentActivityLifeCycleEventBus, and handleEvent passes CREATED,
 * STARTED, RESUMED, PAUSED, STOPPED and DESTROYED to the matching handler method. subscribe and
 * unsubscribe both lock on this instance and share one disposable.
 */
package ai.belmetor.library.core.eventbus

import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import ai.belmetor.library.core.eventbus.eventpublisher.Subscriber
import ai.belmetor.library.tracking.ActivityLifeCycleEvent

internal class ActivityLifecycleSubscriberImpl(
    private val eventsHandler: DefaultActivityLifeCycleEventHandler,
) : ActivityLifecycleSubscriber {
    private var disposable: IBGDisposable? = null

    private fun handleEvent(lifeCycleEvent: ActivityLifeCycleEvent) {
        when (lifeCycleEvent) {
            ActivityLifeCycleEvent.CREATED -> eventsHandler.handleActivityCreated()
            ActivityLifeCycleEvent.RESUMED -> eventsHandler.handleActivityResumed()
            ActivityLifeCycleEvent.PAUSED -> eventsHandler.handleActivityPaused()
            ActivityLifeCycleEvent.STARTED -> eventsHandler.handleActivityStarted()
            ActivityLifeCycleEvent.STOPPED -> eventsHandler.handleActivityStopped()
            ActivityLifeCycleEvent.DESTROYED -> eventsHandler.handleActivityDestroyed()

            // Other events are ignored.
            else -> { }
        }
    }

    override fun subscribe() {
        synchronized(this) {
            // A repeated subscribe reuses the existing disposable, so the handler stays registered
            // once until unsubscribe clears it.
            disposable = disposable ?: CurrentActivityLifeCycleEventBus.subscribe(
                Subscriber(::handleEvent)
            )
        }
    }

    override fun unsubscribe() {
        synchronized(this) {
            val tempDisposable = disposable
            tempDisposable?.dispose()
            // Resetting to null lets a later subscribe register again, and a second unsubscribe
            // does nothing.
            disposable = null
        }
    }
}
