/*
 * Answers two questions about the running app: which package installed it, and whether one of its
 * processes is in the foreground. The installer lookup picks an API by OS version. On Android R
 * and later, it falls back to the older call if the newer one throws.
 */
package ai.belmetor.library.util

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi

internal object AppUtils {
    /**
     * @param context the context
     * @return string containing name of package that was the entity which initiated the app
     */
    @SuppressLint("NewApi")
    @JvmStatic
    fun getInstallerPackageName(context: Context?): String? {
        // A null context or a null packageManager gives null without any lookup.
        return if (context != null && context.packageManager != null) {
            val packageManager = context.packageManager

            if (DeviceStateProvider.getOSVersion() >= Build.VERSION_CODES.R) {
                getPostAndroidRInstallerPackage(packageManager, context)
            } else {
                getPreAndroidRInstallerPackage(packageManager, context)
            }
        } else {
            null
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun getPostAndroidRInstallerPackage(
        packageManager: PackageManager,
        context: Context,
    ): String? =
        kotlin.runCatching {
            packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        }.getOrElse {
            // Any exception from getInstallSourceInfo is swallowed here and the deprecated lookup
            // is tried instead.
            getPreAndroidRInstallerPackage(packageManager, context)
        }

    private fun getPreAndroidRInstallerPackage(
        packageManager: PackageManager,
        context: Context,
    ) = packageManager.getInstallerPackageName(
        context.applicationContext.packageName,
    )

    @JvmStatic
    fun isAppForeground(context: Context?): Boolean {
        val activityManager: ActivityManager? =
            context?.getSystemService(
                Context.ACTIVITY_SERVICE,
            ) as? ActivityManager
        val packageName = context?.packageName
        val appProcesses = activityManager?.runningAppProcesses
        // A null context, a missing ActivityManager, or an empty or null process list all give
        // false.
        if (appProcesses.isNullOrEmpty()) {
            return false
        }

        for (processInfo in appProcesses) {
            // Both must hold: importance exactly IMPORTANCE_FOREGROUND and a process name equal to
            // the package name. A secondary process named with a ':' suffix never matches.
            if (processInfo.importance ==
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                processInfo.processName == packageName
            ) {
                return true
            }
        }
        return false
    }
}
