package ai.belmetor.library.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Interface for listening to activity lifecycle events.
 * Some callbacks have empty default implementations.
 */
internal interface ActivityLifecycleListener : Application.ActivityLifecycleCallbacks {
    /**
     * Implementers must still provide onActivityCreated, onActivityResumed and
     * onActivityDestroyed. The callbacks below do nothing unless overridden.
     */
    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
