package ai.belmetor.library.tracking

import android.app.Activity

/** Keeps the class names of the live activities. */
internal interface ActivityMetaDataStore {
    fun register(activity: Activity)

    fun unregister(activity: Activity)

    fun getActivitySimpleName(activity: Activity): String

    fun getActivityName(activity: Activity): String

    fun isOnlyActivity(activity: Activity): Boolean
}
