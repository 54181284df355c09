/*
 * Reads the app's manifest meta-data through a lazily created, process-wide singleton and exposes
 * the application token and a platform value mapped from a string entry. The bundle is loaded
 * once, at construction. Any failure is logged and leaves the bundle null, so every later lookup
 * falls back to null or to the caller's default.
 */
package ai.belmetor.library.settings

import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.util.extenstions.logError
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Settings read from the application's manifest meta-data.
 */
internal class ManifestSettings private constructor(
    context: Context,
) {
    val appToken: String?
    private val metaData: Bundle? =
        try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        } catch (e: Exception) {
            logError("Error while reading Android manifest config", e, "BELMETOR-Core")
            null
        }

    /**
     * Property initializers and init blocks run in declaration order, so metaData is already
     * loaded here. If this block came before metaData, it would read null.
     */
    init {
        appToken =
            try {
                metaData?.getString("ai.belmetor.library.application_token")
            } catch (e: Exception) {
                logError("Error while reading token from Android Manifest", e, "BELMETOR-Core")
                null
            }
    }

    /**
     * Returns defaultValue when the bundle or entry is missing or the mapper throws; otherwise the
     * mapper receives the string paired with the default.
     */
    fun getPlatform(defaultValue: Int): Int =
        try {
            metaData?.getString("ai.belmetor.library.ibg_platform")?.let {
                CoreServiceLocator.platformMapper.map(it to defaultValue)
            } ?: defaultValue
        } catch (e: Exception) {
            logError(
                errorMessage = "Error while reading ibg_platform from Android Manifest",
                throwable = e,
                tag = "BELMETOR-Core",
            )
            defaultValue
        }

    companion object {
        @Volatile
        private var instance: ManifestSettings? = null

        /**
         * The volatile read skips the lock once an instance exists, and the second check inside
         * the lock stops two threads from both constructing one. Only the first caller's
         * application context is used.
         */
        @JvmStatic
        fun getInstance(context: Context): ManifestSettings =
            instance
                ?: synchronized(ManifestSettings::class.java) {
                    instance
                        ?: ManifestSettings(context.applicationContext).also {
                            instance = it
                        }
                }
    }
}
