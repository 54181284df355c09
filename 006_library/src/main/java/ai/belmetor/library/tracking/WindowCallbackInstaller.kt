/*
 * Wraps an activity window's callback in a WindowCallbackWrapper and later puts back the callback
 * it wrapped. Installed activities are recorded by hashCode in a shared list.
 */
package ai.belmetor.library.tracking

import android.app.Activity

internal object WindowCallbackInstaller {
    private val installedActivities = mutableListOf<Int>()

    @JvmStatic
    fun install(activity: Activity) {
        // With no window or no callback there is nothing to wrap, and the hash is not recorded.
        val originalCallback = activity.window?.callback ?: return

        if (originalCallback is WindowCallbackWrapper) return

        if (installedActivities.contains(activity.hashCode())) return

        activity.window?.callback = WindowCallbackWrapper(originalCallback)
        installedActivities.add(activity.hashCode())
    }

    @JvmStatic
    fun uninstall(activity: Activity) {
        if (!installedActivities.contains(activity.hashCode())) return

        installedActivities.remove(activity.hashCode())
        val originalCallback =
            when (val callback = activity.window?.callback) {
                is WindowCallbackWrapper -> callback.getOriginalCallback()

                else -> null
            }

        // If the current callback is not a wrapper, the window keeps it, even though the hash was
        // already removed above.
        activity.window?.callback = originalCallback ?: return
    }
}
