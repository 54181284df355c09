package ai.belmetor.library.visualusersteps

import ai.belmetor.library.interactionstracking.IBGUINode

import android.graphics.Bitmap
import android.view.View

import java.lang.ref.WeakReference
import java.util.concurrent.Future

/**
 * A captor for View Hierarchy and user interaction events.
 */
internal interface ReproStepsCaptor : ManualScreenshotCaptor {

    /**
     * Held weakly so the captor does not keep the view alive.
     */
    fun setLastView(viewRef: WeakReference<View>?)

    fun getCurrentParent(): Parent?

    /**
     * Adds a [VisualUserStep] representing an interaction with a screen.
     *
     * @param screenName The screen name
     * @param bitmap The captured screenshot or null
     */
    fun addVisualUserStep(screenName: String, bitmap: Bitmap?)

    fun addVisualUserStep(stepType: String, screenName: String?, view: String?, icon: String?) {
        // Defaults the source to 1 when the caller gives none.
        addVisualUserStep(stepType, screenName, view, icon, 1)
    }

    /**
     * Adds a [VisualUserStep] of the given type.
     *
     * @param stepType The step type
     * @param screenName The screen Name
     * @param source The origin of the step
     */
    fun addVisualUserStep(stepType: String, screenName: String?, view: String?, icon: String?, source: Int)

    /**
     * The touched view arrives as a Future, so it may still be resolving when the step is added.
     */
    fun addVisualUserStep(stepType: String, screenName: String?, finalTarget: IBGUINode, touchedView: Future<TouchedView>)

    fun logKeyboardEvent(isKeyboardOpen: Boolean)

    fun logFocusChange(oldFocus: View?, newFocus: View?)

    /**
     * Logs the fact that a the SDK is enabled.
     */
    fun logInstabugEnabledStep()


    /**
     * Logs the fact that a the app is in the foreground.
     */
    fun logForegroundStep()

    /**
     * Logs the fact that a the app is in the background.
     */
    fun logBackgroundStep()

    fun removeScreenshotId(screenshotUri: String)

    fun removeLastTapStep()

    fun fetch(): ArrayList<VisualUserStep>

    fun clean()

    fun reset()

    /**
     * Redeclared here from ManualScreenshotCaptor.
     */
    override fun duplicateCurrentParent()
}
