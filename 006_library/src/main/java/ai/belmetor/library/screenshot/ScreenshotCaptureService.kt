/*
 * Captures one screen image with the MediaProjection permission carried in the start intent. The
 * outcome is posted on ScreenCaptureEventBus as a ScreenshotResponse: code 0 with the bitmap, or
 * code 1 with the error. onStartCommand reads the permission, goes foreground on API 29 and later,
 * and calls capture. capture puts an ImageReader behind a virtual display that mirrors the screen.
 * The first image delivered is turned into a bitmap, everything is released, and finish posts the
 * response and stops the service.
 */
package ai.belmetor.library.screenshot

import ai.belmetor.library.R
import ai.belmetor.library.core.eventbus.ScreenCaptureEventBus
import ai.belmetor.library.instacapture.exception.ScreenCapturingFailedException
import ai.belmetor.library.instacapture.screenshot.pixelcopy.PixelCopyHandler
import ai.belmetor.library.model.ScreenshotResponse
import ai.belmetor.library.util.NotificationUtils
import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder

/**
 * Takes one screenshot of the screen through MediaProjection, with the capture permission the
 * host was given, and posts it on [ScreenCaptureEventBus]; then stops.
 */
internal class ScreenshotCaptureService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing permission extra, a refused projection or any other exception thrown before
        // the listener is set becomes a code 1 response, so the bus still hears of it and the
        // service stops.
        runCatching {
            @Suppress("DEPRECATION")
            val permission = intent?.getParcelableExtra<Intent>(EXTRA_CAPTURE_INTENT)
                ?: throw ScreenCapturingFailedException("No MediaProjection permission was given")
            // From API 29 a MediaProjection needs a foreground service of its type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NotificationUtils.createAndShowForegroundNotification(
                    this, R.string.ibg_screenshot_capturing_notification, NOTIFICATION_ID,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
                )
            }
            capture(permission)
        }.onFailure { finish(ScreenshotResponse(1, null, it)) }
        // The system does not restart this service with a null intent after killing it; such a
        // restart would only fail for want of the permission extra.
        return START_NOT_STICKY
    }

    private fun capture(permission: Intent) {
        val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val projection = manager.getMediaProjection(Activity.RESULT_OK, permission)
            ?: throw ScreenCapturingFailedException("MediaProjection was not granted")
        val metrics = resources.displayMetrics
        // The reader is sized from the display metrics, as the virtual display is, so image and
        // screen match. It holds at most one image at a time.
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 1)
        val handler = PixelCopyHandler.handler
        // From API 34 a callback must be registered before the virtual display is created.
        projection.registerCallback(object : MediaProjection.Callback() {}, handler)
        val display = projection.createVirtualDisplay(
            "belmetor-screenshot", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler,
        )
        // Only the first image is used. The listener removes itself, then the display, projection
        // and reader are released before the response is posted, so no later frame arrives. All of
        // this runs on the handler's thread.
        reader.setOnImageAvailableListener({ imageReader ->
            val response = runCatching {
                val image = imageReader.acquireLatestImage() ?: throw ScreenCapturingFailedException("No screen image")
                image.use(::toBitmap)
            }.fold({ ScreenshotResponse(0, it, null) }, { ScreenshotResponse(1, null, it) })
            imageReader.setOnImageAvailableListener(null, null)
            display?.release()
            projection.stop()
            imageReader.close()
            finish(response)
        }, handler)
    }

    /** A mutable bitmap of the image, without the row padding of its buffer. */
    private fun toBitmap(image: Image): Bitmap {
        val plane = image.planes[0]
        // Each buffer row may be longer than width times pixelStride. For example, rowStride 4352,
        // pixelStride 4 and width 1080 give 32 bytes of padding, so the padded bitmap is 1088
        // pixels wide. That makes the copy match the buffer row for row.
        val rowPadding = plane.rowStride - plane.pixelStride * image.width
        val padded = Bitmap.createBitmap(image.width + rowPadding / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(plane.buffer)
        // Drawing the padded bitmap into a bitmap of the image's own width drops the extra columns
        // on the right.
        return Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            .also { Canvas(it).drawBitmap(padded, 0f, 0f, null) }
    }

    private fun finish(response: ScreenshotResponse) {
        ScreenCaptureEventBus.getInstance().post(response)
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) stopForeground(true)
        stopSelf()
    }

    companion object {
        private const val EXTRA_CAPTURE_INTENT = "capture_intent"
        private const val NOTIFICATION_ID = 7301

        /** Starts a capture with the permission result of the screen capture prompt; null fails it. */
        @JvmStatic
        fun newIntent(context: Context, captureIntent: Intent?): Intent =
            Intent(context, ScreenshotCaptureService::class.java).putExtra(EXTRA_CAPTURE_INTENT, captureIntent)
    }
}
