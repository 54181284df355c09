/*
 * Decides debug mode by comparing the app's package name with two system properties, read through
 * an injectable provider that defaults to the reflective one.
 */
package ai.belmetor.library.util.debug

import android.content.Context
import androidx.annotation.VisibleForTesting

internal class DebugUtilsImpl @VisibleForTesting constructor(
    private val context: Context?,
    private val systemPropertyProvider: SystemPropertyProvider,
) : DebugUtils {
    constructor(context: Context?) : this(
        context = context,
        systemPropertyProvider = ReflectiveSystemPropertyProvider(),
    )

    override fun isInDebugMode(): Boolean =
        with(systemPropertyProvider) {
            val appPackageName = context?.applicationContext?.packageName ?: ""
            val debugPackageName = getSystemProperty(DEBUG_PROPERTY)
            val debugLegacyPackageName = getSystemProperty(DEBUG_PROPERTY_LEGACY)
            // The emptiness check stops a null context from matching a property that is set to an
            // empty string; for example, package "com.x" with either property equal to "com.x"
            // returns true.
            appPackageName.isNotEmpty() && (appPackageName == debugPackageName || appPackageName == debugLegacyPackageName)
        }

    companion object Constants {
        const val DEBUG_PROPERTY = "debug.belmetor.app"
        const val DEBUG_PROPERTY_LEGACY = "debug.instabug.apm.app"
    }
}
