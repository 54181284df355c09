/*
 * Samples the device's battery, screen orientation, network, memory and external storage state for
 * the session profiler's timeline models. Each public getter reads from the application context or
 * from system services derived from it, which are held in lazily initialized properties. Most
 * failures turn into sentinel values such as -1 or "no_connection" rather than exceptions. The
 * exception is a missing context: NullContextException is raised and, in the battery and
 * orientation getters, passed to the caller.
 */
package ai.belmetor.library.sessionprofiler

import ai.belmetor.library.BuildFieldsProvider
import ai.belmetor.library.Belmetor
import ai.belmetor.library.sessionprofiler.model.timeline.BatteryState
import ai.belmetor.library.sessionprofiler.model.timeline.ConnectivityState
import ai.belmetor.library.sessionprofiler.model.timeline.MemoryUsage
import ai.belmetor.library.sessionprofiler.model.timeline.OrientationMode
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.logError
import ai.belmetor.library.util.nullRetryLazy
import ai.belmetor.library.util.weakRetryLazy

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.telephony.TelephonyManager

import java.io.File

internal class DeviceStateCollector {
    /**
     * Every system-service property below is built from this context, and each initializer throws
     * NullContextException when it is null.
     */
    private val context: Context? by nullRetryLazy { Belmetor.getApplicationContext() }
    private val activityManager: ActivityManager? by weakRetryLazy {
        (context ?: throw NullContextException())
            .getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    }
    private val externalCacheDir: File? by weakRetryLazy {
        (context ?: throw NullContextException())
            .externalCacheDir
    }
    private val connectivityManager: ConnectivityManager? by weakRetryLazy {
        (context ?: throw NullContextException())
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }
    private val telephonyManager: TelephonyManager? by weakRetryLazy {
        (context ?: throw NullContextException())
            .getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the last
     * battery intent without subscribing to later updates.
     */
    fun getBatteryStatus(): BatteryState = try {
        IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            .let { batteryIntentFilter ->
                (context ?: throw NullContextException())
                    .let { context ->
                        context.registerReceiver(null, batteryIntentFilter)
                    }
            }?.let { batteryIntent ->
                BatteryState(batteryIntent.getBatteryLevel(), batteryIntent.isCharging())
            } ?: let {
                BelmetorSDKLogger.d("BELMETOR-Core", "Couldn't obtain battery status")
                // A null sticky intent gets the same fallback as an error: level -1 and charging
                // true.
                BatteryState(-1f, true)
            }
    } catch (nullContextException: NullContextException) {
        // This is rethrown so that the general Exception handler below cannot turn a missing
        // context into a -1 reading.
        throw nullContextException
    } catch (e: Exception) {
        BelmetorSDKLogger.e("BELMETOR-Core", "Got error while obtaining battery status", e)
        BatteryState(-1f, true)
    }

    private fun Intent.getBatteryLevel(): Float = try {
        val level = getIntExtra(BatteryManager.EXTRA_LEVEL, -1).toFloat()
        val scale: Int = getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // For example, a level of 45 on a scale of 100 gives 0.45, which toPercent turns into 45.
        val batteryPct = level / scale
        UnitConverter.toPercent(batteryPct)
    } catch (e: Exception) {
        BelmetorSDKLogger.e("BELMETOR-Core", "Got error while obtaining battery level", e)
        -1f
    }

    private fun Intent.isCharging(): Boolean = try {
        val batteryState = getIntExtra(BatteryManager.EXTRA_STATUS, -1)

        // A full battery counts as charging, so a device that is plugged in and at 100% still
        // reports true.
        batteryState in listOf(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_FULL)
    } catch (e: Exception) {
        BelmetorSDKLogger.e("BELMETOR-Core", "Got error while obtaining battery state", e)
        true
    }

    /**
     * Only ORIENTATION_LANDSCAPE maps to landscape, so undefined or square orientations are
     * reported as portrait.
     */
    fun getScreenOrientation(): OrientationMode = (context ?: throw NullContextException())
        .resources
        .configuration
        .orientation
        .takeIf { orientation -> orientation == Configuration.ORIENTATION_LANDSCAPE }
        ?.let { OrientationMode.createLandscape() }
        ?: OrientationMode.createPortrait()

    fun getNetworkState(): ConnectivityState = ConnectivityState().apply {
        // This default stays in place when no connectivity manager, active network or network info
        // is available.
        setValue("no_connection")
        collectNetworkState()
    }

    private fun ConnectivityState.collectNetworkState() {
        connectivityManager?.let { connectivityManager ->

            when {
                // From Android Q onward the transport capabilities are checked. Cellular is tested
                // before WiFi, so a network that has both transports reports "Cellular".
                BuildFieldsProvider.provideBuildVersion() >= Build.VERSION_CODES.Q -> {
                    connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                        ?.let { networkCapabilities ->
                            setValue(
                                when {
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                                    else -> "no_connection"
                                },
                            )
                        }
                }
                else -> {
                    // Older releases fall back to the legacy NetworkInfo type.
                    connectivityManager.activeNetworkInfo?.let { connectivityInfo ->
                        setValue(
                            when (connectivityInfo.type) {
                                ConnectivityManager.TYPE_WIFI -> "WiFi"
                                ConnectivityManager.TYPE_MOBILE -> {
                                    // The carrier is set only on this pre-Q mobile path.
                                    setName(networkOperator)
                                    // The subtype name, such as the radio technology label, is
                                    // used as the network type instead of a fixed "Cellular".
                                    connectivityInfo.subtypeName
                                }
                                else -> "no_connection"
                            },
                        )
                    }
                }
            }
        }
    }

    fun getMemoryUsage(): MemoryUsage = activityManager?.let { activityManager ->

        val outInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(
            outInfo,
        )
        val totalMemory = outInfo.totalMem
        // Memory in use is total minus available. For example, 4294967296 total and 1073741824
        // available give 3072 MB used of 4096 MB.
        val usedMemory = totalMemory - outInfo.availMem

        MemoryUsage(
            UnitConverter.toMegabytes(usedMemory),
            UnitConverter.toMegabytes(totalMemory),
        )
    } ?: MemoryUsage(
        -1,
        -1,
    )

    /**
     * takeIf on this collector stops the chain when storage is not mounted, so the cache directory
     * property is never read in that case.
     */
    fun getExternalStorageUsage(): MemoryUsage = takeIf { isExternalStorageMounted() }
        ?.externalCacheDir
        ?.takeIf { it.exists() }
        ?.let { externalCashDir ->
            val usedSpace = externalCashDir.totalSpace - externalCashDir.freeSpace
            // Only the used space of the volume holding the cache directory is reported, not its
            // total.
            MemoryUsage(UnitConverter.toMegabytes(usedSpace))
        }
        ?: let {
            "Failed to retrieve external cached directory. External storage might not be mounted.".logError()
            // An unmounted volume, a missing directory and a null directory all lead to this -1
            // result.
            MemoryUsage(-1)
        }

    /**
     * Signals that no application context is available yet.
     */
    class NullContextException : Exception()

    // Converts byte counts to megabytes and ratios to percentages.
    companion object UnitConverter {
        /**
         * Integer division truncates, so 1572864 bytes (1.5 MB) becomes 1.
         */
        private fun toMegabytes(bytes: Long): Long = bytes / (1024 * 1024)

        private fun toPercent(ratio: Float): Float = ratio * 100
    }

    private fun isExternalStorageMounted(): Boolean = try {
        // Storage that is mounted read-only has a different state string, so it counts as not
        // mounted.
        Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    } catch (throwable: Throwable) {
        "Failed to check if external storage is mounted: ${throwable.message}".logError()
        false
    }

    private val networkOperator: String
        get() = try {
            // Both a null telephony manager and any throwable while reading the operator name give
            // "unknown".
            telephonyManager?.networkOperatorName ?: "unknown"
        } catch (throwable: Throwable) {
            "unknown"
        }
}
