package ai.belmetor.library.model.v3Session

import ai.belmetor.library.sessionV3.ratingDialogDetection.RatingDialogData

/** What happens to the v3 session; both times are taken when the event is made (wall clock in µs, monotonic in ns). */
internal sealed class SessionEvent(
    val microTime: Long = System.currentTimeMillis() * 1000,
    val nanoTime: Long = System.nanoTime(),
) {
    /** The app came to the foreground. */
    class Start : SessionEvent()

    /** The app went to the background (or the screen went off). */
    class Background : SessionEvent()

    /** The SDK was disabled. */
    class Stop : SessionEvent()

    /** A store rating dialog was shown and dismissed. */
    class RatingDialog(val data: RatingDialogData) : SessionEvent()
}
