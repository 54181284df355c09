/*
 * Builds a keyboard detector for an activity that reports to the given callback.
 */
package ai.belmetor.library.sessionV3.ratingDialogDetection;

import android.app.Activity;

public interface KeyboardDetectorFactory {
    KeyboardDetector createKeyboardDetector(Activity activity, KeyboardDetector.KeyboardCallback keyboardCallback);
}
