/*
 * Capturer contract plus a singleton factory that picks an implementation by screenshot type. The
 * factory uses the strategy factory's result when it is non-null, and otherwise falls back to
 * RxScreenshotCapturer.INSTANCE.
 */
package ai.belmetor.library.screenshot.instacapture;

import ai.belmetor.library.screenshot.ScreenshotCaptor;

import android.app.Activity;

public interface InstaCapturer {

    void capture(Activity activity,
                 ScreenshotCaptor.CapturingCallback callback);


    final class CapturerFactory {
        static final CapturerFactory INSTANCE = new CapturerFactory();

        private CapturerFactory() {
        }

        public final InstaCapturer forType(int screenshotType) {
            InstaCapturer capturer = BaseCapturingStrategy.CapturingStrategyFactory.forType(screenshotType);

            if (capturer != null) {
                return capturer;
            }

            return RxScreenshotCapturer.INSTANCE;
        }
    }

    /**
     * Callers reach the shared factory through this constant rather than the package-private
     * INSTANCE.
     */
    InstaCapturer.CapturerFactory FACTORY = InstaCapturer.CapturerFactory.INSTANCE;

}
