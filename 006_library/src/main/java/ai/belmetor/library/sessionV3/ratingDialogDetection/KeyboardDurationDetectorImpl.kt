/*
 * Sums how long the keyboard stays open while the rating dialog is shown. The first dialog shown
 * creates a detector through the factory, with this object as its callback. Open events store the
 * open time, and close events add the elapsed time to a running total. Dismissal detaches the
 * detector and clears all state.
 */
package ai.belmetor.library.sessionV3.ratingDialogDetection

import android.app.Activity
import java.lang.ref.WeakReference

internal class KeyboardDurationDetectorImpl(private val keyboardEventListenerProvider: KeyboardDetectorFactory) :
    RatingDialogListener, KeyboardDetector.KeyboardCallback {

    private var detectorRef: WeakReference<KeyboardDetector>? = null
    private var keyboardOpenedAt: Long? = null
    private var totalDuration: Long = 0

    override fun onRatingDialogShown(activity: Activity) {
        // Only a weak reference is kept, so a detector that has been collected is replaced on the
        // next show.
        if (detectorRef?.get() == null)
            detectorRef = WeakReference(keyboardEventListenerProvider.createKeyboardDetector(activity, this))
    }

    override fun onRatingDialogDismissed() {
        detectorRef?.get()?.detach()
        detectorRef = null
        synchronized(this) {
            keyboardOpenedAt = null
            totalDuration = 0
        }
    }

    @Synchronized
    override fun getDuration(): Long? {
        // Null until some open-close pair has added a positive duration.
        return totalDuration.takeIf { it > 0 }
    }

    @Synchronized
    override fun onKeyboardChanged(isKeyboardOpen: Boolean, timeMicros: Long) {
        if (isKeyboardOpen) {
            keyboardOpenedAt = timeMicros
        } else {
            // Example: open at 1000, close at 4000, which adds 3000. A second close without a new
            // open adds nothing.
            addClosedDuration(timeMicros)
        }
    }

    // Adds the time the keyboard stayed open, when an opening time was recorded
    private fun addClosedDuration(closedTimeStamp: Long) {
        val openedAt = keyboardOpenedAt
        if (openedAt != null && openedAt > 0) {
            totalDuration += closedTimeStamp - openedAt
            keyboardOpenedAt = null
        }
    }

}
