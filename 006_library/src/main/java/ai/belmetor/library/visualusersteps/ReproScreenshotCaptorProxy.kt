/*
 * Gates repro-step screenshot capture behind an auth check. Capture requests go to a lazily
 * supplied captor only while some auth id is held; otherwise the request's listener gets a
 * failure. When the auth state changes and capturing is no longer allowed, the current span
 * directory is deleted.
 */
package ai.belmetor.library.visualusersteps

import ai.belmetor.library.SpansCacheDirectory
import ai.belmetor.library.screenshot.ScreenshotCaptor
import ai.belmetor.library.screenshot.instacapture.ScreenshotRequest
import ai.belmetor.library.util.threading.OrderedExecutorService

internal class ReproScreenshotCaptorProxy(
    private val originalCaptor: () -> ScreenshotCaptor,
    private val savingDirectory: SpansCacheDirectory,
    private val executor: OrderedExecutorService,
) : AbstractReproCapturingProxy(), ScreenshotCaptor {
    /**
     * Supplies the repro-screenshots predicate as this proxy's auth check.
     */
    override fun createAuthCheck() = ReproScreenshotsEnabledCheck

    override fun capture(request: ScreenshotRequest) {
        // A denial is reported through the listener, as a capture error would be, rather than
        // thrown.
        if (!hasAuthIds) {
            request.listener.onCapturingFailure(
                createCapturingFailure("Repro screenshots capturing is disabled for all report types or feature not available"),
            )
            return
        }
        originalCaptor().capture(request)
    }

    override fun onAuthStateUpdated() {
        clearCurrentSpanDirectory()
    }

    // Drops already captured screenshots once capturing is no longer allowed
    private fun clearCurrentSpanDirectory() {
        if (hasAuthIds) return
        // Any failure while resolving or deleting the directory is swallowed.
        runCatching {
            savingDirectory.getCurrentSpanDirectory()
                ?.takeIf { it.exists() }
                ?.deleteRecursively()
        }
    }

    override fun executeAsync(job: () -> Unit) = executor.execute("repro-screenshots-exec", job)

    /**
     * Blocks the caller until the job finishes, under the same key that executeAsync uses.
     */
    override fun <T> executeBlocking(job: () -> T): T =
        executor.submit<T>("repro-screenshots-exec", job).get()
}

private fun createCapturingFailure(message: String): Throwable = IllegalStateException(message)
