package ai.belmetor.library.screenshot.analytics

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.screenshot.analytics.AnalyticsEvent.CaptureError
import ai.belmetor.library.screenshot.analytics.ibgthrowables.WrappedException
import java.util.concurrent.atomic.AtomicInteger

/**
 * The ScreenshotAnalytics class stores and manages analytics data related to screenshots captured.
 *
 * @property _screenShotCaptureCount AtomicInteger to keep track of the count of successfully captured screenshots.
 * @property _screenShotDroppedCount AtomicInteger to keep track of the count of dropped screenshot captures.
 * @property _capturedErrorCodes Map to store the count of each type of screenshot capture error.
 */
class ScreenshotAnalytics(
    private val _screenShotCaptureCount: AtomicInteger = AtomicInteger(),
    private val _screenShotDroppedCount: AtomicInteger = AtomicInteger(),
    private val _capturedErrorCodes: MutableMap<String, AtomicInteger> = linkedMapOf(),
) {
    val screenShotCaptureCount: Int
        get() = _screenShotCaptureCount.get()

    val screenShotDroppedCount: Int
        get() = _screenShotDroppedCount.get()

    /**
     * These are the live counters, not snapshots; use copy for a detached view.
     */
    val capturedErrorCodes: Map<String, AtomicInteger>
        get() = _capturedErrorCodes

    fun onScreenShotSuccessfullyCaptured() {
        _screenShotCaptureCount.incrementAndGet()
    }

    fun onScreenShotDropped() {
        _screenShotDroppedCount.incrementAndGet()
    }

    fun onScreenshotCaptureError(error: CaptureError) {
        // The non-fatal is reported before counting, and a null cause is replaced by a
        // WrappedException.
        if (error.reportNonFatal) {
            IBGDiagnostics.reportNonFatal(
                error.cause ?: WrappedException("An error happened due to unknown exception", null),
                "Unknown exception happened",
                0,
            )
        }

        // The first error for a code creates its counter, so that code's first count is 1.
        if (!_capturedErrorCodes.containsKey(error.errorCode)) {
            _capturedErrorCodes[error.errorCode] = AtomicInteger()
        }
        _capturedErrorCodes[error.errorCode]?.incrementAndGet()
    }

    /**
     * Creates a deep copy of the ScreenshotAnalytics object.
     *
     * @return A new ScreenshotAnalytics instance with the same data as the original.
     */
    fun copy(): ScreenshotAnalytics {
        // Insertion order is kept and each counter is copied, so the copy and the original never
        // share counts.
        val capturedErrorCodes: MutableMap<String, AtomicInteger> = linkedMapOf()
        _capturedErrorCodes.forEach { (key, value) ->
            capturedErrorCodes[key] = AtomicInteger(value.get())
        }
        return ScreenshotAnalytics(
            AtomicInteger(_screenShotCaptureCount.get()),
            AtomicInteger(_screenShotDroppedCount.get()),
            capturedErrorCodes,
        )
    }

    /**
     * The given AtomicInteger objects are stored themselves, replacing any counter with the same
     * code.
     */
    fun adjustErrorCodes(productsErrorCodes: Map<String, AtomicInteger>) {
        _capturedErrorCodes.putAll(productsErrorCodes)
    }
}
