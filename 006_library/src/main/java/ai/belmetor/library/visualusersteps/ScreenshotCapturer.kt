package ai.belmetor.library.visualusersteps

import android.graphics.Bitmap

/** Captures the current screen for a repro step; hands null when it could not. */
internal fun interface ScreenshotCapturer {
    fun capture(onCaptured: (Bitmap?) -> Unit)
}
