/*
 * Builds a KeyboardDetector for an activity. Constructing it immediately attaches the insets
 * listener to that activity's window.
 */
package ai.belmetor.library.sessionV3.ratingDialogDetection

import android.app.Activity

internal class KeyboardDetectorProvider : KeyboardDetectorFactory {
    override fun createKeyboardDetector(
        activity: Activity,
        keyboardCallback: KeyboardDetector.KeyboardCallback
    ): KeyboardDetector {
        return KeyboardDetector(activity, keyboardCallback)
    }
}
