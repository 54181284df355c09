/*
 * Orders app-state events: post drops stale ones and hands the rest to a keyed, ordered IO
 * executor for delivery.
 */
package ai.belmetor.library.core.eventbus

import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus
import ai.belmetor.library.util.threading.PoolProvider

internal object AppStateEventBus : InstabugEventBus<AppStateEvent>() {
    private const val ORDERED_EXECUTOR_KEY = "AppStateEventBus"
    private var lastEventTimeStamp: Long = 0

    /**
     * Equal stamps fail this check, so a second event in the same millisecond is dropped.
     */
    private fun <E : AppStateEvent> isNotOutOfDate(event: E?): Boolean =
        (event?.timeStampMillis ?: 0) > lastEventTimeStamp

    private fun <E : AppStateEvent> updateLastEventTimeStamp(event: E) {
        lastEventTimeStamp = event.timeStampMillis
    }

    private fun <E : AppStateEvent> dispatch(event: E) {
        PoolProvider.postOrderedIOTask(ORDERED_EXECUTOR_KEY) {
            // Calling post here would drop the event, because its stamp now equals
            // lastEventTimeStamp.
            super.post(event)
        }
    }

    fun emit(event: AppStateEvent) = post(event)

    override fun <E : AppStateEvent> post(event: E) {
        event?.takeIf {
            isNotOutOfDate(it)
        }?.let {
            updateLastEventTimeStamp(it)
            dispatch(it)
        }
    }
}
