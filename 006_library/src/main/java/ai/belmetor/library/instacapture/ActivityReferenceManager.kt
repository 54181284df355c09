package ai.belmetor.library.instacapture

import android.app.Activity
import java.lang.ref.WeakReference

/** Holds the activity a screenshot is requested for without keeping it alive. */
class ActivityReferenceManager(activity: Activity) {
    private val activityReference = WeakReference(activity)

    /** The activity, or null once it is collected, finishing or destroyed. */
    fun getValidatedActivity(): Activity? =
        activityReference.get()?.takeUnless { it.isFinishing || it.isDestroyed }
}
