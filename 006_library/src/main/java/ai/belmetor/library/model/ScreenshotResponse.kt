package ai.belmetor.library.model

import android.graphics.Bitmap

/** A MediaProjection screenshot: status 0 with its bitmap, or status 1 with the error. */
internal class ScreenshotResponse(
    val status: Int,
    val bitmap: Bitmap?,
    val error: Throwable?,
)
