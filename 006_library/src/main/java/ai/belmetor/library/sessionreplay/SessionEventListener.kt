package ai.belmetor.library.sessionreplay

/** Receives the events of a session. */
internal interface SessionEventListener<T> {
    fun onNewEvent(event: T)
}
