/*
 * Singleton that keeps the Intent returned from an activity result and drives capture through
 * ScreenshotCaptureService. setCaptureResult stores the intent and, for the initial request,
 * schedules a capture 500 ms later; startCapture records the callback and starts the service from
 * the current activity. Results come back through ScreenCaptureEventBus, which calls accept, and
 * accept routes each result to the most recently stored callback. The bus subscription is made
 * once, when INSTANCE is built.
 */
package ai.belmetor.library.screenshot;

import ai.belmetor.library.core.eventbus.ScreenCaptureEventBus;
import ai.belmetor.library.model.ScreenshotResponse;
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import io.reactivex.functions.Consumer;

public class ScreenshotCaptureManager implements Consumer<ScreenshotResponse> {
    public static final ScreenshotCaptureManager INSTANCE = new ScreenshotCaptureManager();

    private Intent captureIntent;
    private ScreenshotCaptor.CapturingCallback capturingCallback;

    private ScreenshotCaptureManager() {
        ScreenCaptureEventBus.getInstance().subscribe(this);
    }

    public static ScreenshotCaptureManager getInstance() {
        return INSTANCE;
    }

    private void scheduleCapture(ScreenshotCaptor.CapturingCallback screenshotCapturingListener) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        new Handler().postDelayed(
                new CaptureDelayTask(this, screenshotCapturingListener),
                500
        );
    }

    public void setCaptureResult(
            int result,
            Intent data,
            boolean isInitial,
            ScreenshotCaptor.CapturingCallback screenshotCapturingListener
    ) {
        // A non-OK result or null data clears the stored intent, so a later startCapture passes
        // null to the service.
        if (result == Activity.RESULT_OK && data != null) {
            captureIntent = data;
        } else {
            captureIntent = null;
        }

        if (isInitial && screenshotCapturingListener != null) {
            scheduleCapture(screenshotCapturingListener);
        }
    }

    public void startCapture(ScreenshotCaptor.CapturingCallback screenshotCapturingListener) {
        // The callback is stored before the activity check, so even with no current activity it
        // replaces the earlier one and receives later bus events.
        capturingCallback = screenshotCapturingListener;

        Context context = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity();

        if (context == null) {
            return;
        }

        context.startService(ScreenshotCaptureService.newIntent(context, captureIntent));
    }


    @Override
    public void accept(ScreenshotResponse screenshotResponse) {
        // Responses that arrive before any startCapture call are dropped.
        if (capturingCallback == null) {
            return;
        }

        // Status 0 carries a captured bitmap, status 1 carries the capture error
        switch (screenshotResponse.getStatus()) {
            case 0:
                if (screenshotResponse.getBitmap() != null) {
                    capturingCallback.onCapturingSuccess(screenshotResponse.getBitmap());
                }
                break;
            case 1:
                if (screenshotResponse.getError() != null) {
                    capturingCallback.onCapturingFailure(screenshotResponse.getError());
                }
                break;
        }
    }
}
