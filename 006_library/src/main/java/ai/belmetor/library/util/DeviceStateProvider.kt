package ai.belmetor.library.util

import ai.belmetor.library.util.overairversion.OverAirTypeStore
import ai.belmetor.library.util.overairversion.OverAirVersionFactory
import android.content.Context
import android.os.Build

/** The state of the device and app that the SDK reports. */
object DeviceStateProvider {
    @JvmStatic
    fun getOSVersion(): Int = Build.VERSION.SDK_INT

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
