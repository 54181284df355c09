/*
 * Base for session replay screenshot captures. A subclass decides when to capture through its
 * start and stop hooks and calls captureScreen with a source number. captureScreen checks the
 * current activity and the receiver's consent first. A secure window is logged at once without a
 * bitmap; any other window is captured asynchronously, and the callback builds the log on success
 * or posts error analytics on failure.
 */
package ai.belmetor.library.sessionreplay.capturing

import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.internal.utils.memory.IBGLowMemroyWarning
import ai.belmetor.library.screenshot.ScreenshotCaptor
import ai.belmetor.library.screenshot.analytics.AnalyticsEvent
import ai.belmetor.library.screenshot.analytics.ScreenshotsErrorCodes
import ai.belmetor.library.screenshot.instacapture.ScreenshotRequest
import ai.belmetor.library.screenshot.instacapture.ScreenshotRequestArgs
import ai.belmetor.library.sessionreplay.model.ScreenshotLog
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.SecureWindowHelper
import android.app.Activity
import android.graphics.Bitmap

/**
 * A session replay capture: screenshots the current activity and hands the log to the receiver.
 * A secure window gives a log without a bitmap.
 */
internal abstract class BaseSRScreenshotLogCapture(
    receiver: CaptureListener,
    private val trackingDelegate: BelmetorInternalTrackingDelegate,
    private val screenshotCaptor: ScreenshotCaptor,
    @Suppress("UNUSED_PARAMETER") settingsManager: SettingsManager,
) : CaptureLifecycle {

    /**
     * Every log built here, with or without a bitmap, goes to this receiver.
     */
    protected val logSink: CaptureListener = receiver

    protected abstract fun onStart()

    protected abstract fun onStop()

    /**
     * start and close are only routed to the subclass hooks; the base class keeps no state of its
     * own.
     */
    override fun start() = onStart()

    override fun close() = onStop()

    protected fun captureScreen(source: Int) {
        // With no current activity the call returns without a log or an analytics event.
        val activity = trackingDelegate.getCurrentActivity() ?: return
        // A refused source is counted as a dropped capture, and no screenshot is taken.
        if (!logSink.shouldReceive(source)) return postAnalytics(AnalyticsEvent.ScreenshotEvent.CaptureDropped)
        // A FLAG_SECURE window is never captured. The receiver gets a log marked secure, built on
        // the calling thread, and a null from build is dropped.
        if (SecureWindowHelper.isFlagSecure(activity)) {
            ScreenshotLog.Builder.fromActivity(activity)
                .setScreenSecure(true)
                .setSource(source)
                .build()
                ?.let(logSink::receive)
            return
        }
        // Asynchronous: the result comes back through CaptureCallback, possibly after the current
        // activity has changed.
        screenshotCaptor.capture(
            ScreenshotRequest.createScreenshotRequest(
                ScreenshotRequestArgs(SCREENSHOT_TYPE, activity, CaptureCallback(activity, source)),
            ),
        )
    }

    /**
     * Holds the activity and source from request time, so the log describes the screen that was
     * actually captured.
     */
    private inner class CaptureCallback(
        private val activity: Activity,
        private val source: Int,
    ) : ScreenshotCaptor.CapturingCallback {
        /**
         * The success event is posted before the log is built, so it is counted even if build
         * returns null and nothing reaches the receiver.
         */
        override fun onCapturingSuccess(bitmap: Bitmap) {
            postAnalytics(AnalyticsEvent.ScreenshotEvent.CaptureSuccess)
            ScreenshotLog.Builder.fromActivity(activity)
                .setBitmap(bitmap)
                .setSource(source)
                .build()
                ?.let(logSink::receive)
        }

        /**
         * A failure produces no log. A low-memory warning is reported with the LOW_MEMORY code and
         * the flag false; any other throwable is reported as UNKNOWN_EXCEPTION with the flag true.
         */
        override fun onCapturingFailure(throwable: Throwable) {
            BelmetorSDKLogger.d("BELMETOR-SR", "Session replay screenshot failed, source: $source, ${throwable.message}")
            postAnalytics(
                if (throwable is IBGLowMemroyWarning) {
                    AnalyticsEvent.CaptureError(ScreenshotsErrorCodes.LOW_MEMORY, throwable, false)
                } else {
                    AnalyticsEvent.CaptureError(ScreenshotsErrorCodes.UNKNOWN_EXCEPTION, throwable, true)
                },
            )
        }
    }

    private fun postAnalytics(event: AnalyticsEvent) = CoreServiceLocator.getScreenshotsAnalyticsEventBus().post(event)

    private companion object {
        // The window capture: MediaProjection's window strategy when the host enabled it, PixelCopy otherwise.
        const val SCREENSHOT_TYPE = 0
    }
}
