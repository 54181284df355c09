package ai.belmetor.library.util

import ai.belmetor.library.util.overairversion.OverAirTypeStore
import ai.belmetor.library.util.overairversion.OverAirVersionFactory
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs

/** The state of the device and app that the SDK reports. */
object DeviceStateProvider {
    @JvmStatic
    fun getOSVersion(): Int = Build.VERSION.SDK_INT

    /** The device's total memory in MB; -1 when it can't be read. */
    @JvmStatic
    fun getTotalMemory(context: Context): Long = runCatching {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        info.totalMem / (1024 * 1024)
    }.getOrDefault(-1L)

    /** The size of the data partition in MB; -1 when it can't be read. */
    @JvmStatic
    fun getTotalStorage(): Long = runCatching {
        val statFs = StatFs(Environment.getDataDirectory().absolutePath)
        statFs.blockCountLong * statFs.blockSizeLong / (1024 * 1024)
    }.getOrDefault(-1L)

    /**
     * "versionName (versionCode)" with the over-the-air version of the stored type added (see
     * OverAirVersionHandler.formatVersion); "null (0)" when the package info can't be read.
     */
    @JvmStatic
    fun getAppVersion(context: Context): String {
        val info = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
        val versionCode = when {
            info == null -> 0L
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> info.longVersionCode
            else -> @Suppress("DEPRECATION") info.versionCode.toLong()
        }
        return OverAirVersionFactory().create(OverAirTypeStore.storedType)
            .formatVersion("${info?.versionName} ($versionCode)")
    }
}
