/*
 * Watches one activity for the on-screen keyboard opening and closing. Construction installs a
 * window-insets listener on the activity's decor view. Each insets pass takes a microsecond
 * timestamp at once, then checks IME visibility on the ordered "KeyboardListener" IO queue and
 * calls back only when visibility changes. The activity is held weakly, so attach and detach do
 * nothing once it is gone.
 */
package ai.belmetor.library.sessionV3.ratingDialogDetection

import ai.belmetor.library.util.threading.PoolProvider
import android.app.Activity
import android.view.View
import android.view.View.OnApplyWindowInsetsListener
import android.view.WindowInsets
import java.lang.ref.WeakReference

internal class KeyboardDetector(activity: Activity, private val callback: KeyboardCallback) {
    private val attachListener: OnApplyWindowInsetsListener =
        OnApplyWindowInsetsListener { view: View?, insets: WindowInsets ->
            // Monotonic time in microseconds, taken when the insets are applied
            val timestamp = System.nanoTime() / 1000
            // The timestamp is taken before queuing, so a delay in the queue does not shift the
            // reported time.
            PoolProvider.postOrderedIOTask("KeyboardListener", Runnable {
                val isShown = insets.isVisible(WindowInsets.Type.ime())
                // Repeated insets passes with the same IME state produce no callback, so the
                // callback only alternates open and closed.
                if (isShown != keyboardVisible) {
                    keyboardVisible = !keyboardVisible
                    notifyCallback(keyboardVisible, timestamp)
                }
            })
            // The view's own inset handling still runs and its result is passed back.
            view?.onApplyWindowInsets(insets) ?: insets
        }
    private val activityRef = WeakReference(activity)
    private var keyboardVisible = false

    init {
        attach()
    }

    private fun attach() {
        activityRef.get()?.getWindow()?.getDecorView()?.setOnApplyWindowInsetsListener(attachListener)
    }

    private fun notifyCallback(isOpen: Boolean, timeStampMicro: Long) {
        callback.onKeyboardChanged(isOpen, timeStampMicro)
    }

    fun detach() {
        activityRef.get()?.getWindow()?.getDecorView()?.setOnApplyWindowInsetsListener(null)
    }

    interface KeyboardCallback {
        fun onKeyboardChanged(isOpen: Boolean, timeMicros: Long)
    }
}
