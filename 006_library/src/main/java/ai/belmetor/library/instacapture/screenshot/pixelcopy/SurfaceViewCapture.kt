/*
 * Overlays a SurfaceView's pixels onto a full-window screenshot. captureWindow searches the
 * activity's decor view for a SurfaceView. When it finds one, captureSurfaceView allocates a
 * bitmap of the surface's size, copySurfaceViewPixels has PixelCopy fill it, and
 * drawOnFullScreenshot paints it into the screenshot at the surface's window location. The
 * screenshot bitmap is changed in place and re-emitted, and an error anywhere in the chain falls
 * back to emitting that screenshot.
 */
@file:JvmName("SurfaceViewCapture")

package ai.belmetor.library.instacapture.screenshot.pixelcopy

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.util.BelmetorSDKLogger
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleSource
import io.reactivex.functions.Function

/**
 * Returned as a flatMap function over the full screenshot; without a SurfaceView the screenshot
 * passes through untouched.
 */
internal fun captureWindow(
    activity: Activity,
    processScheduler: Scheduler
): Function<Bitmap, SingleSource<Bitmap>> = Function<Bitmap, SingleSource<Bitmap>> { fullScreenshot ->
    val rootView = activity.window.decorView
    // Only the first SurfaceView found is captured; any others stay as they appear in the
    // screenshot.
    val surfaceView = findSurfaceView(rootView)

    if (surfaceView != null) {
        captureSurfaceView(surfaceView, fullScreenshot, processScheduler)
    } else {
        Single.just(fullScreenshot)
    }
}

internal fun captureSurfaceView(
    surfaceView: SurfaceView,
    fullScreenshot: Bitmap,
    processScheduler: Scheduler
): Single<Bitmap> {
    // Bitmap allocation runs on the subscribing thread. After observeOn, the copy request starts
    // on processScheduler, and the drawing in map runs on the thread that emits the copy result,
    // which is the PixelCopy handler thread.
    return Single
        .create<Pair<Bitmap, IntArray>> { emitter ->
            try {
                // Capture mini surfaceView
                val surfaceLocation = surfaceView.getScreenLocation()
                val screenshot = Bitmap.createBitmap(
                    surfaceView.width,
                    surfaceView.height,
                    fullScreenshot.config ?: Bitmap.Config.RGB_565
                )
                emitter.onSuccess(Pair(screenshot, surfaceLocation))
            } catch (error: Throwable) {
                BelmetorSDKLogger.e(
                    "BELMETOR-Core",
                    "Something went wrong while capturing surfaceView ${error.message ?: ""}",
                    error
                )
                emitter.onError(error)
            }
        }
        .observeOn(processScheduler)
        .flatMap { pair -> copySurfaceViewPixels(pair, surfaceView) }
        .map { pair ->
            drawOnFullScreenshot(pair, fullScreenshot)
            // The surface is drawn into fullScreenshot itself, so that same bitmap is emitted. A
            // throw from drawing, such as Canvas refusing an immutable bitmap, is caught by
            // onErrorReturnItem.
            fullScreenshot
        }
        .onErrorReturnItem(fullScreenshot)
}

/**
 * Fills [x, y] of the view's top-left corner in its window, the screenshot's coordinates.
 */
internal fun View.getScreenLocation(): IntArray {
    val surfaceLocation = IntArray(2)
    getLocationInWindow(surfaceLocation)
    return surfaceLocation
}

internal fun copySurfaceViewPixels(
    pair: Pair<Bitmap, IntArray>,
    surfaceView: SurfaceView
): Single<Pair<Bitmap, IntArray>> {
    return Single
        .create<Pair<Bitmap, IntArray>> { emitter: SingleEmitter<Pair<Bitmap, IntArray>> ->
            val (screenshot, surfaceLocation) = pair
            try {
                // Only errors thrown while issuing the request are handled here; copy outcomes
                // arrive later through the listener.
                requestPixelCopy(
                    surfaceView,
                    screenshot,
                    pixelCopyListener(emitter, screenshot, surfaceLocation)
                )
            } catch (error: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    error,
                    "Error capturing SurfaceView: ${error.message ?: ""}"
                )
                emitter.onError(error)
            }
        }
}

// Draws the captured surface bitmap over the full screenshot at the surface's window location
internal fun drawOnFullScreenshot(pair: Pair<Bitmap, IntArray>, fullScreenshot: Bitmap) {
    val (bitmap, location) = pair
    val paint = Paint().apply {
        // DST_ATOP keeps screenshot pixels where they are opaque and lets the surface show where
        // they are transparent; e.g. a screenshot pixel with alpha 0 takes the surface colour.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)
    }
    val canvas = Canvas(fullScreenshot)
    // The screenshot's origin is the window's, e.g. a surface at (0, 200) in the window lands 200
    // px down.
    canvas.drawBitmap(bitmap, location[0].toFloat(), location[1].toFloat(), paint)
}

internal fun requestPixelCopy(
    surfaceView: SurfaceView,
    screenshot: Bitmap,
    listener: PixelCopy.OnPixelCopyFinishedListener
) {
    // The listener runs on the PixelCopyHandler thread, not on the caller's thread.
    PixelCopy.request(surfaceView, screenshot, listener, PixelCopyHandler.handler)
}

internal fun pixelCopyListener(
    emitter: SingleEmitter<Pair<Bitmap, IntArray>>,
    screenshot: Bitmap,
    surfaceLocation: IntArray
): PixelCopy.OnPixelCopyFinishedListener {
    return PixelCopy.OnPixelCopyFinishedListener { copyResult ->
        when (copyResult) {
            PixelCopy.SUCCESS -> {
                // Send it to parent and update only the region.
                emitter.onSuccess(Pair(screenshot, surfaceLocation))
            }
            else -> {
                // The unused surface bitmap is freed on failure; on success it passes downstream
                // together with its location.
                screenshot.recycle()
                val errorMsg = "Error capturing SurfaceView via PixelCopy.request, resultCode: $copyResult"
                BelmetorSDKLogger.e("BELMETOR-Core", errorMsg)
                emitter.onError(Exception(errorMsg))
            }
        }
    }
}

/**
 * Searches depth-first, visiting children in index order, and returns the first match; e.g. a root
 * with children [a layout holding SurfaceView A, SurfaceView B] yields A. A null view or a
 * non-group view that isn't a SurfaceView yields null.
 */
internal fun findSurfaceView(view: View?): SurfaceView? {
    return when (view) {
        is SurfaceView -> view
        is ViewGroup -> {
            var surface: SurfaceView?
            for (i in 0 until view.childCount) {
                surface = findSurfaceView(view.getChildAt(i))
                if (surface != null) {
                    return surface
                }
            }
            return null
        }
        else -> null
    }
}
