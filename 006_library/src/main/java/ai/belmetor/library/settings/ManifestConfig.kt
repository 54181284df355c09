/*
 * Reads the app's manifest meta-data when the single shared instance is built and exposes an app
 * token and a platform code from it. Any failure, whether reading the bundle, a key or the
 * mapping, is logged and turned into null or the caller's default, so callers get no exception.
 */
package ai.belmetor.library.settings

import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.util.extenstions.ExtLogger
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Reads Belmetor config from AndroidManifest.
 *
 */
class ManifestConfig private constructor(context: Context) {

    /**
     * Read only once, in the constructor. It is null when the package lookup throws, and every
     * later lookup then falls back.
     */
    private val metaData: Bundle? = try {
        context.packageManager
                .getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                )
                .metaData
    } catch (e: Exception) {
        ExtLogger.log("Error while reading Android manifest config", e, "BELMETOR-Core")
        null
    }


    val appToken: String? = metaData?.let {
        try {
            it.getString("ai.belmetor.library.application_token")
        } catch (e: Exception) {
            ExtLogger.log("Error while reading token from Android Manifest", e, "BELMETOR-Core")
            null
        }
    }

    fun getPlatform(defaultValue: Int): Int {
        return try {
                    // A missing bundle or key returns defaultValue before the mapper is consulted.
                    val platform = metaData?.getString("ai.belmetor.library.ibg_platform") ?: return defaultValue
                    // The mapper gets the raw string paired with the default, and anything it
                    // throws also yields defaultValue.
                    CoreServiceLocator.platformMapper.map(platform to defaultValue)
                } catch (e: Exception) {
                    ExtLogger.log(
                            "Error while reading ibg_platform from Android Manifest",
                            e,
                            "BELMETOR-Core"
                    )
                    defaultValue
                }
    }

    companion object {

        @Volatile
        private var instance: ManifestConfig? = null

        @JvmStatic
        fun getInstance(context: Context): ManifestConfig = instance ?: synchronized(ManifestConfig::class.java) {
            instance ?: ManifestConfig(context.applicationContext).also { instance = it }
        }
    }
}
