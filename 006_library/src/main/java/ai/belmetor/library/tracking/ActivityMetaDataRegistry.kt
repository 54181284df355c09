package ai.belmetor.library.tracking

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap

/**
 * A [ActivityMetaDataStore] that stores the activities metadata.
 */
internal class ActivityMetaDataRegistry(
    private val activityMetaDataMap: MutableMap<Int, ActivityMetaData> = ConcurrentHashMap(),
) : ActivityMetaDataStore {

    /**
     * The identity hash ignores any overridden hashCode(), so entries follow the instance rather
     * than equality.
     */
    private val Activity.identityHash
        get() = System.identityHashCode(this)

    /**
     * Registers an activity to the store.
     * @param activity the activity to be registered.
     */
    override fun register(activity: Activity) {
        val activityId = activity.identityHash
        // The first registration wins. Registering the same instance again keeps its existing
        // metadata.
        if (!activityMetaDataMap.containsKey(activityId)) {
            activityMetaDataMap[activityId] = ActivityMetaData.create(activity)
        }
    }

    /**
     * Gets the simple name of an activity registered to the registry
     * @param activity the registered activity whose simple name is needed.
     * @return the simple name of the activity.
     */
    override fun getActivitySimpleName(activity: Activity): String =
        activityMetaDataMap[activity.identityHash]?.getSimpleName2().orEmpty()

    /**
     * An unregistered activity yields an empty string.
     */
    override fun getActivityName(activity: Activity): String =
        activityMetaDataMap[activity.identityHash]?.getActivityName().orEmpty()

    /**
     * Unregisters an activity from the store.
     * @param activity the activity to be unregistered.
     */
    override fun unregister(activity: Activity) {
        activityMetaDataMap.remove(activity.identityHash)
    }

    /**
     * Checks if the activity is the only one available in the registry.
     * @param activity the activity to be checked.
     * @return `true` if its the only one available, `false` otherwise.
     */
    override fun isOnlyActivity(activity: Activity): Boolean =
        activityMetaDataMap.size == 1 && activityMetaDataMap.containsKey(activity.identityHash)

    /**
     * Holds only the class names, never the activity itself, so entries keep no reference to it.
     */
    class ActivityMetaData(
        private val simpleName: String,
        private val activityName: String,
    ) {
        fun getActivityName(): String {
            return activityName
        }

        fun getSimpleName2(): String {
            return simpleName
        }

        companion object {
            /**
             * Java gives an empty simple name for anonymous classes.
             */
            fun create(activity: Activity): ActivityMetaData {
                return ActivityMetaData(
                    simpleName = activity::class.java.simpleName,
                    activityName = activity::class.java.name,
                )
            }
        }
    }
}
