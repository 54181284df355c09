package ai.belmetor.library.util.memory

import android.app.ActivityManager
import android.content.Context

object MemoryUtils {
    /** Whether the system reports the device as low on memory. */
    @JvmStatic
    fun isLowMemory(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo.lowMemory
    }
}
