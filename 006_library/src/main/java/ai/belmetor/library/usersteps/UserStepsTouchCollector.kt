/*
 * Feeds each touch event through a GestureDetector and a ScaleGestureDetector. Both detectors are
 * built for the current activity and rebuilt when that activity changes. addTouchEvent and the
 * detectors' callbacks share the down point and the dragged and pinched flags. A tap, long press
 * or pinch is resolved from inside its callback, while a drag is logged as FLING only when the
 * finger lifts. Every resolved gesture goes through onGesture to the user-steps recorder, the step
 * event registry and the repro steps.
 */
package ai.belmetor.library.usersteps

import ai.belmetor.library.BelmetorFeature
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.interactionstracking.GestureTargetFinder
import ai.belmetor.library.interactionstracking.GestureTargetResolver
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import ai.belmetor.library.tracking.UserStepsRecorder
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import java.lang.ref.WeakReference

/**
 * Detects the gestures in the current activity's touch events (on the main thread): taps, long
 * presses, drags (resolved to a scroll or a swipe of the view under the first finger) and pinches.
 * Each gesture on a view is logged as a user step, when user steps are tracked, and as a repro step.
 */
class UserStepsTouchCollector private constructor(
    private val targetResolver: GestureTargetResolver = GestureTargetFinder { CoreServiceLocator.getUiNodesTransformer() },
) {
    // A weak reference doesn't stop the activity from being collected. Once it is cleared, get()
    // returns null, which never matches the current activity, so the detectors are rebuilt.
    private var detectorsOwner: WeakReference<Activity>? = null
    private var gestureDetector: GestureDetector? = null
    private var scaleDetector: ScaleGestureDetector? = null
    // Screen coordinates of the last ACTION_DOWN, the gesture's first finger. Every gesture type,
    // long press and pinch included, is resolved at this point, not where it ended.
    private var downX = 0f
    private var downY = 0f
    // Set by onScroll and read at ACTION_UP. pinched keeps a drag that came with a pinch from also
    // being logged as FLING.
    private var dragged = false
    private var pinched = false

    fun addTouchEvent(event: MotionEvent) {
        val activity = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity() ?: return
        // An identity check, so a new instance of the same activity class also gets fresh
        // detectors.
        if (detectorsOwner?.get() !== activity) createDetectors(activity)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = event.rawX
            downY = event.rawY
            dragged = false
            pinched = false
        }
        // Both detectors see the event before the FLING check below, so a pinch ending on this
        // ACTION_UP has already set pinched.
        scaleDetector?.onTouchEvent(event)
        gestureDetector?.onTouchEvent(event)
        // A drag is logged once, at the lift, as FLING, whatever its speed.
        if (event.actionMasked == MotionEvent.ACTION_UP && dragged && !pinched) onGesture(activity, "FLING")
    }

    private fun createDetectors(activity: Activity) {
        detectorsOwner = WeakReference(activity)
        // Callbacks, including the timed long press, run through a handler on the main looper.
        gestureDetector = GestureDetector(activity.applicationContext, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean = true.also { onOwnerGesture("TAP") }

            override fun onLongPress(e: MotionEvent) = onOwnerGesture("LONG_PRESS")

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean =
                true.also { dragged = true }
        }, Handler(Looper.getMainLooper()))
        scaleDetector = ScaleGestureDetector(activity.applicationContext, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleEnd(detector: ScaleGestureDetector) {
                pinched = true
                onOwnerGesture("PINCH")
            }
        })
    }

    private fun onOwnerGesture(gestureType: String) {
        // Uses the activity the detectors were built for, not the current one. A callback that
        // fires after that activity was collected logs nothing.
        detectorsOwner?.get()?.let { onGesture(it, gestureType) }
    }

    /** Resolves the gesture at the first finger's screen point. */
    private fun onGesture(activity: Activity, gestureType: String) {
        // A failure while resolving or logging is caught and reported with the gesture type, so it
        // doesn't escape to the touch path.
        runCatching {
            val rootView = activity.window?.decorView ?: return@runCatching
            // With no window or no target under the down point, nothing is logged.
            val (node, gesture) = targetResolver.resolveGestureTarget(rootView, downX, downY, gestureType) ?: return@runCatching
            if (InstabugCore.isFeatureEnabled(BelmetorFeature.TRACK_USER_STEPS)) {
                val step = node.asUserStep(gesture, activity)
                UserStepsRecorder.getInstance().logStep(step)
                CoreServiceLocator.getUserStepEventRegistry().notifyEvent(step)
            }
            // The repro step is added even when user-step tracking is off, but only for nodes that
            // give a touched view.
            node.asTouchedView()?.let {
                CoreServiceLocator.getReproStepsProxy().addVisualUserStep(gesture, InstabugCore.getCurrentView(), node, it)
            }
        }.runOrLogAndReport("Couldn't log the $gestureType gesture")
    }

    companion object {
        /**
         * Built on first use by Kotlin's synchronized lazy, with the default gesture target
         * resolver.
         */
        private val singleton by lazy { UserStepsTouchCollector() }

        @JvmStatic
        fun getInstance(): UserStepsTouchCollector = singleton
    }
}
