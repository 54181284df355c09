/*
 * Lazily starts one background thread named PixelCopy on first use and exposes a Handler on its
 * looper, where PixelCopy callbacks run.
 */
package ai.belmetor.library.instacapture.screenshot.pixelcopy

import android.os.Handler
import android.os.HandlerThread

internal object PixelCopyHandler {
    private val thread: HandlerThread by lazy {
        HandlerThread("PixelCopy").apply { start() }
    }

    @JvmStatic
    val handler: Handler by lazy {
        Handler(thread.looper)
    }
}
