/*
 * Forwards the result of the first, delayed capture to the callback held by the CaptureDelayTask
 * that created it. A null callback drops the result, though failures are logged in every case.
 */
package ai.belmetor.library.screenshot;

import ai.belmetor.library.settings.SettingsManager;
import ai.belmetor.library.util.BelmetorSDKLogger;

import android.graphics.Bitmap;

class InitialCaptureCallback implements ScreenshotCaptor.CapturingCallback {
    final CaptureDelayTask delayTask;

    InitialCaptureCallback(CaptureDelayTask delayTask) {
        this.delayTask = delayTask;
    }

    @Override
    public void onCapturingSuccess(Bitmap bitmap) {
        if (delayTask.callback != null) {
            delayTask.callback.onCapturingSuccess(bitmap);
        }
    }

    @Override
    public void onCapturingFailure(Throwable error) {
        BelmetorSDKLogger.e("BELMETOR-Core", "initial screenshot capturing got error: " + error.getMessage(), error);
        if (delayTask.callback != null) {
            delayTask.callback.onCapturingFailure(error);
            // The foreground-processing flag is cleared only after a failure that reached a
            // caller; a failure with no callback leaves it unchanged.
            SettingsManager.getInstance().setProcessingForeground(false);
        }
    }
}
