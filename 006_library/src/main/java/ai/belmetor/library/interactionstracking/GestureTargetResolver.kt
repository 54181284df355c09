package ai.belmetor.library.interactionstracking

import android.view.View

/** Finds the node a gesture at screen point (x, y) acted on, and the gesture's final name. */
interface GestureTargetResolver {
    fun resolveGestureTarget(rootView: View, gestureX: Float, gestureY: Float, gestureType: String): Pair<IBGUINode, String>?
}
