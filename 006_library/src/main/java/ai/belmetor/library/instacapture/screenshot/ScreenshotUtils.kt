package ai.belmetor.library.instacapture.screenshot

import ai.belmetor.library.instacapture.exception.ScreenCapturingFailedException
import ai.belmetor.library.instacapture.screenshot.pixelcopy.PixelCopyCapture
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

internal object ScreenshotUtils {

    /**
     * The activity's window through PixelCopy from API 26; below it, the decor view drawn on the
     * main thread (without overlay windows and with ignored views left in).
     */
    @JvmStatic
    fun captureScreenshot(activity: Activity, ignoredViewsIds: IntArray): Observable<Bitmap> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PixelCopyCapture.capture(activity, ignoredViewsIds)
        } else {
            Observable.fromCallable {
                val decorView = activity.window?.peekDecorView()
                    ?: throw ScreenCapturingFailedException("Activity is not visual or Top level window decor has not been created yet.")
                Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
                    .also { decorView.draw(Canvas(it)) }
            }.subscribeOn(AndroidSchedulers.mainThread())
        }
}
