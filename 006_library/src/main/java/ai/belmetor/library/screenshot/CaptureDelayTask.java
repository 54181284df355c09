/*
 * Runnable posted after a delay that starts a capture through the manager, wrapping the caller's
 * callback in an InitialCaptureCallback that reads it back from this task.
 */
package ai.belmetor.library.screenshot;

class CaptureDelayTask implements Runnable {
    final ScreenshotCaptureManager manager;
    final ScreenshotCaptor.CapturingCallback callback;

    CaptureDelayTask(ScreenshotCaptureManager manager, ScreenshotCaptor.CapturingCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.startCapture(new InitialCaptureCallback(CaptureDelayTask.this));
    }
}
