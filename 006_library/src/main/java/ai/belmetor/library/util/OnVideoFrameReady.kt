package ai.belmetor.library.util

import android.graphics.Bitmap

/**
 * called when a frame is ready from the video
 */
internal fun interface OnVideoFrameReady {

    /**
     * called when frame is ready to be used
     */
    fun onReady(frame: Bitmap?)
}
