/*
 * Reads ActivityManager's running-service list to tell whether a given service class, or any
 * service, runs in the foreground. Both checks return false when the list cannot be obtained.
 */
package ai.belmetor.library.internal.video

import android.app.ActivityManager
import android.content.Context

object ServiceUtils {

    @JvmStatic
    fun isServiceRunningInForeground(context: Context, serviceClass: Class<*>): Boolean =
        runningServices(context)?.any {
            it.service.className == serviceClass.name && it.foreground
        } ?: false

    @JvmStatic
    fun hasForegroundServiceRunning(context: Context): Boolean =
        runningServices(context)?.any { it.foreground } ?: false

    @JvmStatic
    private fun runningServices(context: Context): List<ActivityManager.RunningServiceInfo>? =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.getRunningServices(Integer.MAX_VALUE)
}
