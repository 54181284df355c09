package ai.belmetor.library.core.eventbus

/** Listens to the activity lifecycle events between [subscribe] and [unsubscribe]. */
internal interface ActivityLifecycleSubscriber {
    fun subscribe()

    fun unsubscribe()
}
