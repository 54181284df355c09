/*
 * These are the callbacks a Compose tracker receives as a composable enters composition, moves
 * through its owner's start, resume, pause and stop, and exits.
 */
package ai.belmetor.library.tracking

import android.view.View

internal interface ComposeLifeCycleMonitor {

    fun onEnteringComposition(
        activityId: Int,
        id: Int,
        screenName: String,
        view: View?
    ): ComposeNode?

    fun onOwnerStarted(node: ComposeNode)
    fun onOwnerResumed(node: ComposeNode)
    fun onOwnerPaused(node: ComposeNode)
    fun onOwnerStopped(node: ComposeNode)
    fun onExitingComposition(node: ComposeNode)
}
