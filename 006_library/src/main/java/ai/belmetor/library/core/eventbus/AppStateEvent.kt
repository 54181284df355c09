/*
 * Foreground and background app-state events, each stamped with monotonic and wall-clock creation
 * times.
 */
package ai.belmetor.library.core.eventbus

sealed class AppStateEvent(
    val timeNano: Long = System.nanoTime(),
    val timeStampMillis: Long = System.currentTimeMillis(),
) {
    class ForegroundAppStateEvent : AppStateEvent()
    class BackgroundAppStateEvent : AppStateEvent()
}
