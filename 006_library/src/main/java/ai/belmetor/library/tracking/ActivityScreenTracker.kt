/*
 * Mirrors each host activity's lifecycle into the screens tree. Creation adds a node under the
 * root and registers fragment callbacks for it, resume and pause activate or deactivate that node,
 * and destruction unregisters callbacks and removes it. Nodes are looked up by the activity's
 * hashCode, and activities of the internal activity type are ignored in every callback.
 */
package ai.belmetor.library.tracking

import ai.belmetor.library._InstabugActivity
import ai.belmetor.library.internal.lifecycle.ActivityLifecycleListener
import android.app.Activity
import android.os.Bundle

/**
 * Handles lifecycle events for any activity created within the host application.
 */
internal class ActivityScreenTracker(private val screensRoot: ParentNode) : ActivityLifecycleListener {
    private fun isInternalActivity(activity: Activity): Boolean = activity is _InstabugActivity

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (isInternalActivity(activity)) return

        val child = DelegatingScreenNode.ScreenNodeFactory.create(activity)
        screensRoot.addChild(child)

        // Registration does nothing if the node supplies no fragment manager or no lifecycle
        // callbacks.
        FragmentParent.CallbackRegistrar.registerCallbacks(child)
    }

    override fun onActivityResumed(activity: Activity) {
        if (isInternalActivity(activity)) return

        // If no node exists for this hash, because it was never created or was already removed,
        // the call ends with no effect.
        val activityNode = screensRoot.getChild(activity.hashCode()) ?: return
        activityNode.activate()
    }

    override fun onActivityPaused(activity: Activity) {
        if (isInternalActivity(activity)) return

        val activityNode = screensRoot.getChild(activity.hashCode()) ?: return
        activityNode.deactivate()
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (isInternalActivity(activity)) return

        val child = screensRoot.getChild(activity.hashCode())
        // Callbacks are unregistered, including those of nested fragment parents, before removal,
        // because once the node is removed it can no longer be found by id.
        if (child is FragmentParent) {
            FragmentParent.CallbackRegistrar.unregisterCallbacks(child)
        }

        screensRoot.removeChild(activity.hashCode())
    }
}
