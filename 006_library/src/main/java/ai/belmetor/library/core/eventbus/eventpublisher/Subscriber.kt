package ai.belmetor.library.core.eventbus.eventpublisher

/** Receives the events of a bus it subscribed to. */
fun interface Subscriber<T> {
    fun onNewEvent(event: T)
}
