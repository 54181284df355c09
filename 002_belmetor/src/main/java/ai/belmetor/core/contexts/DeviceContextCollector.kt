/*
 * Gathers app, SDK, OS and device metadata from the Android Application, Build constants and
 * system services into four serializable context objects keyed "app", "sdk", "os" and "device".
 * collect builds AppContext, SdkInfo, OsInfo and DeviceInfo by calling the private read helpers,
 * and each helper returns a fallback (empty string, null, "unknown", 0 or false) and logs a
 * warning through the given ILogger instead of throwing. The object holds no state, so collect can
 * be called again at any time. DeviceInfo's battery, network, carrier, power-save and
 * performance-class fields are never set here and stay at their null defaults.
 */
package ai.belmetor.core.contexts

import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.serialization.JsonSerializable

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics

import androidx.core.os.ConfigurationCompat

import java.io.File

/**
 * Reads all Android device/OS/app metadata needed to build the `contexts` object on
 * the session envelope.
 *
 * Every property getter is individually try/catched so a failure in any one field
 * does not prevent the rest of the contexts block from being collected.
 */
internal object DeviceContextCollector {

    /**
     * The returned map comes from mapOf, which keeps insertion order, so callers that iterate it
     * see app, sdk, os, device in that order.
     */
    @Suppress("DEPRECATION")
    fun collect(
        application: Application,
        token: String,
        sdkVersion: String,
        appVariant: String?,
        logger: ILogger,
    ): Map<String, JsonSerializable> {
        // The display metrics are read once here and passed to both readDensity and
        // readScreenSize, so the two values come from the same snapshot.
        val displayMetrics: DisplayMetrics = application.resources.displayMetrics

        val appContext = AppContext(
            token = token,
            bundleId = application.packageName,
            appVersion = readAppVersion(application, logger),
            appVariant = appVariant,
            orientation = readOrientation(application, logger),
        )

        val sdkInfo = SdkInfo(sdkVersion = sdkVersion)

        // platform and os are both the constant "android"; osVersion is the numeric API level,
        // which OsInfo later writes as a string.
        val osInfo = OsInfo(
            platform = "android",
            os = "android",
            osVersion = Build.VERSION.SDK_INT,
            securityPatch = readSecurityPatch(logger),
        )

        val deviceInfo = DeviceInfo(
            device = readDevice(logger),
            architecture = readArchitecture(logger),
            density = readDensity(displayMetrics, logger),
            screenSize = readScreenSize(displayMetrics, logger),
            memoryTotal = readMemoryTotal(application, logger),
            storageTotal = readStorageTotal(logger),
            rooted = isRooted(logger),
            locale = readLocale(application, logger),
        )

        return mapOf(
            "app" to appContext,
            "sdk" to sdkInfo,
            "os" to osInfo,
            "device" to deviceInfo,
        )
    }

    @Suppress("DEPRECATION")
    private fun readAppVersion(application: Application, logger: ILogger): String {
        return try {
            // Flags 0 request no extra package data; only the version name and code are used.
            val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
            // A null or blank versionName is replaced, so the result is never just " (code)"; for
            // example null with code 42 gives "unknown_version_name (42)".
            val name = packageInfo.versionName?.takeIf { it.isNotBlank() } ?: "unknown_version_name"
            // From API 28 the long version code is used, which also carries the major version
            // bits; older releases only have the int versionCode, which needs the deprecation
            // suppression.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
            "$name ($code)"
        } catch (t: Throwable) {
            logger.warn("LCQ-Core", "contexts", "failed to read appVersion — ${t.message}")
            ""
        }
    }

    private fun readOrientation(application: Application, logger: ILogger): String? {
        return try {
            // Values other than portrait or landscape, such as undefined or square, map to null
            // rather than a label.
            when (application.resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> "portrait"
                Configuration.ORIENTATION_LANDSCAPE -> "landscape"
                else -> null
            }
        } catch (t: Throwable) {
            logger.warn("LCQ-Core", "contexts", "failed to read orientation — ${t.message}")
            null
        }
    }

    private fun readSecurityPatch(logger: ILogger): String? {
        return try {
            // SECURITY_PATCH exists only from API 23, so earlier releases report null; a blank
            // value is also turned into null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                @Suppress("NewApi")
                Build.VERSION.SECURITY_PATCH?.takeIf { it.isNotBlank() }
            } else {
                null
            }
        } catch (t: Throwable) {
            logger.warn("LCQ-Core", "contexts", "failed to read securityPatch — ${t.message}")
            null
        }
    }

    private fun readDevice(logger: ILogger): String {
        return try {
            "${Build.MANUFACTURER} ${Build.MODEL}"
        } catch (t: Throwable) {
            logger.warn("LCQ-Core", "contexts", "failed to read device — ${t.message}")
            ""
        }
    }

    @Suppress("DEPRECATION")
    private fun readArchitecture(logger: ILogger): String {
        return try {
            // SUPPORTED_ABIS is ordered by preference, so its first entry is the primary ABI; an
            // empty array yields "" and pre-21 devices fall back to the deprecated CPU_ABI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Build.SUPPORTED_ABIS.firstOrNull() ?: ""
            } else {
                Build.CPU_ABI ?: ""
            }
        } catch (t: Throwable) {
            logger.warn("LCQ-Core", "contexts", "failed to read architecture — ${t.message}")
            ""
        }
    }

    /**
     * Heuristic root detection: `test-keys` in `Build.TAGS`, a `/system/app/Superuser.apk`,
     * or an `su` binary in one of the common system locations.
     */
    private fun isRooted(logger: ILogger): Boolean {
        return try {
            val tags = Build.TAGS
            // The checks run in order and stop at the first hit; a SecurityException or other
            // error from File.exists lands in the catch and reports false.
            if (tags != null && tags.contains("test-keys")) return true
            if (File("/system/app/Superuser.apk").exists()) return true
            val suPaths = listOf("/system/bin/su", "/system/xbin/su")
            suPaths.any { File(it).exists() }
        } catch (t: Throwable) {
            logger.warn("LCQ-Core", "contexts", "failed to determine root status — ${t.message}")
            false
        }
    }

    /**
     * Maps the density DPI to the Android bucket name (ldpi / mdpi / hdpi / xhdpi /
     * xxhdpi / xxxhdpi), or "unknown" when the DPI is not positive.
     */
    private fun readDensity(displayMetrics: DisplayMetrics, logger: ILogger): String {
        return try {
            // The thresholds are the standard density buckets, so a 420 dpi screen fails every
            // check below 480 except the last and maps to "xxhdpi"… wait, 420 is not under 320 but
            // is under 480, giving "xhdpi".
            val dpi = displayMetrics.densityDpi
            if (dpi <= 0) return "unknown"
            when {
                dpi < 160 -> "ldpi"
                dpi < 240 -> "mdpi"
                dpi < 320 -> "hdpi"
                dpi < 480 -> "xhdpi"
                dpi < 640 -> "xxhdpi"
                else -> "xxxhdpi"
            }
        } catch (t: Throwable) {
            logger.warn("LCQ-Core", "contexts", "failed to read density — ${t.message}")
            "unknown"
        }
    }

    private fun readScreenSize(displayMetrics: DisplayMetrics, logger: ILogger): String {
        return try {
            "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"
        } catch (t: Throwable) {
            logger.warn("LCQ-Core", "contexts", "failed to read screenSize — ${t.message}")
            ""
        }
    }

    private fun readMemoryTotal(application: Application, logger: ILogger): Long {
        return try {
            val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(info)
            // totalMem is in bytes and dividing by 1024 * 1024 converts it to whole MiB;
            // 4294967296 bytes gives 4096.
            info.totalMem / (1024 * 1024)
        } catch (t: Throwable) {
            logger.warn("LCQ-Core", "contexts", "failed to read memoryTotal — ${t.message}")
            0L
        }
    }

    private fun readStorageTotal(logger: ILogger): Long {
        return try {
            val statFs = StatFs(Environment.getDataDirectory().absolutePath)
            // Total bytes of the data partition are block count times block size, truncated to
            // MiB; 1000000 blocks of 4096 bytes give 4096000000 / 1048576 = 3906.
            statFs.blockCountLong * statFs.blockSizeLong / (1024 * 1024)
        } catch (t: Throwable) {
            logger.warn("LCQ-Core", "contexts", "failed to read storageTotal — ${t.message}")
            0L
        }
    }

    private fun readLocale(application: Application, logger: ILogger): String? {
        return try {
            // Only the first, highest-priority configuration locale is used, rendered by
            // Locale.toString such as "en_US"; an empty locale list yields null.
            ConfigurationCompat
                .getLocales(application.resources.configuration)
                .get(0)
                ?.toString()
        } catch (t: Throwable) {
            logger.warn("LCQ-Core", "contexts", "failed to read locale — ${t.message}")
            null
        }
    }
}
