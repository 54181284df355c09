/*
 * When its callbacks are registered on the children manager, a screen node mirrors each child
 * fragment as a FragmentNode looked up by the fragment's hashCode. Each lifecycle callback passes
 * a one-bit stage code with the node to StageTracker. Attach creates and registers the child node,
 * and detach untracks, unlinks and releases it.
 */
package ai.belmetor.library.tracking

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * A screen whose fragments ([childrenManager]'s direct ones) become [FragmentNode] children, each
 * tracked through its stages and watching its own child fragments in turn.
 */
internal abstract class ScreenNodeBase(private val childrenManager: FragmentManager?) : FragmentParent {

    /**
     * Lazy, so registering and unregistering always use the same callbacks object.
     */
    private val lifecycleCallbacks by lazy { ChildrenCallbacks() }

    override fun getFragmentManager(): FragmentManager? = childrenManager

    override fun getLifecycleCallbacks(): FragmentManager.FragmentLifecycleCallbacks = lifecycleCallbacks

    private inner class ChildrenCallbacks : FragmentManager.FragmentLifecycleCallbacks() {
        /**
         * A fragment not added through onFragmentAttached has no node, so its stages are skipped.
         */
        private fun childOf(fragment: Fragment): FragmentNode? = getChild(fragment.hashCode()) as? FragmentNode

        private fun track(stage: Int, fragment: Fragment) {
            childOf(fragment)?.let { StageTracker.trackStage(stage, it, this@ScreenNodeBase) }
        }

        override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
            // The node is added and its own callbacks registered before stage 1 is tracked, so the
            // child's fragments are watched from the start.
            val child = FragmentNode.FragmentNodeFactory.create(f, this@ScreenNodeBase)
            addChild(child)
            FragmentParent.CallbackRegistrar.registerCallbacks(child)
            // Stages are single bits: 1 attached, 2 view created, 4 started, 8 resumed, 16 paused,
            // 32 stopped and 64 detached.
            track(1, f)
        }

        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) =
            track(2, f)

        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) = track(4, f)

        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            // The node is activated before its resumed stage is tracked, and deactivated before
            // its paused stage.
            childOf(f)?.activate()
            track(8, f)
        }

        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            childOf(f)?.deactivate()
            track(16, f)
        }

        override fun onFragmentStopped(fm: FragmentManager, f: Fragment) = track(32, f)

        override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
            // A detach for an unknown fragment does nothing.
            val child = childOf(f) ?: return
            // Stage 64 is tracked while the node is still in the tree; only then is it unlinked
            // and released.
            StageTracker.trackStage(64, child, this@ScreenNodeBase)
            FragmentParent.CallbackRegistrar.unregisterCallbacks(child)
            removeChild(child.id)
            child.release()
        }
    }
}
