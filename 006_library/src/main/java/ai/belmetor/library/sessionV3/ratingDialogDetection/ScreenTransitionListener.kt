package ai.belmetor.library.sessionV3.ratingDialogDetection

import android.app.Activity

/** Told by the screen tracker when an activity starts and when a screen starts or ends, by its name. */
internal interface ScreenTransitionListener {
    fun onActivityStarted(activity: Activity)

    fun onScreenStarted(screenName: String?)

    fun onScreenEnded(screenName: String?)
}
