/*
 * Routes screen recording data to handlers keyed by event name. Each name holds one handler, so
 * registering the same name again replaces the earlier one.
 */
package ai.belmetor.library.internal.video

import ai.belmetor.library.util.BelmetorSDKLogger

internal object ScreenRecordingServiceEventBus {

    private val eventHandlers = HashMap<String, EventHandlerWithData>()

    @JvmStatic
    fun registerHandler(eventName: String, eventHandler: EventHandlerWithData) {
        eventHandlers[eventName] = eventHandler
    }

    @JvmStatic
    fun postEvent(eventName: String, data: ScreenRecordingServiceData) {
        // Posting to a name with no handler does nothing. A handler's exception is logged and is
        // not rethrown to the caller.
        eventHandlers[eventName]?.let {
            try {
                it.handleEventWithData(data)
            } catch (exception: Exception) {
                BelmetorSDKLogger.e(
                    "BELMETOR-Core",
                    "Something went wrong while post event ${exception.message}"
                )
            }
        }
    }

    @JvmStatic
    fun unregisterHandler(eventName: String) {
        eventHandlers.remove(eventName)
    }
}
