/*
 * Reads how much memory the system reports as free, using the activity manager service from the
 * given context.
 */
package ai.belmetor.library.instacapture.utility;

import android.app.ActivityManager;
import android.content.Context;

public abstract class MemoryUtils {

    /**
     * Returns the system-wide available memory in bytes, as reported by
     * ActivityManager.MemoryInfo.availMem.
     */
    public static long getAvailableMemory(Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the passed object in place, so a new MemoryInfo is made on each call
        // and availMem is read only after it is filled.
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

}
