/*
 * Reads the device and app facts a v3 session reports, from Build constants, the settings and the
 * SDK's application context. The context is fetched again on each read. When it is null, the
 * values drawn from it fall back: an empty app version and screen size, a null device id, and not
 * a tablet.
 */
package ai.belmetor.library.sessionV3.providers

import ai.belmetor.library.Belmetor
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.util.DeviceStateProvider
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import java.io.File

/** The device and app, as the session reports them; read from the SDK's application context. */
internal class DeviceInfoProviderImpl : DeviceInfoProvider {
    /**
     * A getter, so every read asks Belmetor for the context again; the result may be null.
     */
    private val context get() = Belmetor.getApplicationContext()

    /**
     * For example, release 13 on API 33 gives "Android 13 (33)".
     */
    override fun getOs(): String = "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})"

    override fun getDeviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * Empty string when there is no context.
     */
    override fun getAppVersion(): String = context?.let { DeviceStateProvider.getAppVersion(it) }.orEmpty()

    override fun getAppToken(): String? = SettingsManager.getInstance().appToken

    override fun getLocale(): String = InstabugCore.getLocale(context).toString()

    /**
     * Counts as a tablet when the smallest width is at least 600 dp. With no context, the
     * undefined constant stands in, and it is below 600.
     */
    override fun isTablet(): Boolean =
        (context?.resources?.configuration?.smallestScreenWidthDp ?: Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED) >= 600

    /**
     * Width by height in pixels, for example "1080x2400"; empty without a context.
     */
    override fun getScreenSize(): String =
        context?.resources?.displayMetrics?.let { "${it.widthPixels}x${it.heightPixels}" }.orEmpty()

    /**
     * The lint suppression covers reading ANDROID_ID; null without a context.
     */
    @SuppressLint("HardwareIds")
    override fun getDeviceId(): String? = context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }

    /**
     * True when either of the two su paths exists.
     */
    override fun isRooted(): Boolean = listOf("/system/bin/su", "/system/xbin/su").any { File(it).exists() }
}
