package ai.belmetor.library.internal.video

/**
 * This interface is a callback that will be invoked when the event bus finds a handler that was
 * registered by the event name.
 */
internal interface EventHandlerWithData {
    /**
     * Runs synchronously inside postEvent; anything thrown here is logged there, not rethrown.
     */
    fun handleEventWithData(data: ScreenRecordingServiceData)
}
