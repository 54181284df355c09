/*
 * Reads an Android system property by reflection in three guarded steps: load the SystemProperties
 * class, find its static get(String) method, then invoke it with the key. A failing step reports
 * and logs the error and yields null, which skips the steps after it.
 */
package ai.belmetor.library.util.debug

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage

internal class ReflectiveSystemPropertyProvider : SystemPropertyProvider {
    override fun getSystemProperty(key: String): String? =
        runCatching {
            Class.forName("android.os.SystemProperties")
        }.onFailure {
            val message = constructErrorMessage(null, it)
            InstabugCore.reportError(it, message)
            BelmetorSDKLogger.e("BELMETOR-Core", message, it)
        }.getOrNull()?.let { systemPropertiesClass ->
            runCatching {
                systemPropertiesClass.getDeclaredMethod("get", String::class.java)
            }.onFailure {
                val message = constructErrorMessage(null, it)
                InstabugCore.reportError(it, message)
                BelmetorSDKLogger.e("BELMETOR-Core", message, it)
            }.getOrNull()
        }?.let { propertyMethod ->
            runCatching {
                // The receiver is null because get is static. A null result fails the String cast,
                // which sends it to the error path.
                propertyMethod.invoke(null, key) as String
            }.onFailure {
                val message = constructErrorMessage(null, it)
                InstabugCore.reportError(it, message)
                BelmetorSDKLogger.e("BELMETOR-Core", message, it)
            }.getOrNull()
        }
}
