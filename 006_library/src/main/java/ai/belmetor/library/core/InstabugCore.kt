package ai.belmetor.library.core

import ai.belmetor.library.Belmetor
import ai.belmetor.library.BelmetorFeature
import ai.belmetor.library.Feature
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.settings.SettingsManager
import android.content.Context
import androidx.core.os.ConfigurationCompat
import java.util.Locale

/** Static access to the legacy core's state. */
object InstabugCore {
    /** Features that stay off until the features response turns them on. */
    private val featuresDisabledByDefault =
        setOf(BelmetorFeature.ENCRYPTION, BelmetorFeature.DATABASE_TRANSACTIONS_DISABLED)

    @JvmStatic
    fun reportError(throwable: Throwable, message: String) {
        IBGDiagnostics.reportNonFatal(throwable, message)
    }

    /** The state the features response gave [key] (a [BelmetorFeature] constant). */
    @JvmStatic
    fun getFeatureState(key: String): Feature.State =
        if (SettingsManager.getInstance().isFeatureEnabled(key, key !in featuresDisabledByDefault)) {
            Feature.State.ENABLED
        } else {
            Feature.State.DISABLED
        }

    /** True when the feature is on and the SDK is enabled. */
    @JvmStatic
    fun isFeatureEnabled(key: String): Boolean =
        getFeatureState(key) == Feature.State.ENABLED && Belmetor.isEnabled()

    /** The locale of the SDK's texts: the device's. */
    @JvmStatic
    fun getLocale(context: Context?): Locale =
        context?.resources?.configuration?.let { ConfigurationCompat.getLocales(it).get(0) } ?: Locale.getDefault()

    @JvmStatic
    fun getEncryptorVersion(): Int = SettingsManager.getInstance().encryptorVersion

    @JvmStatic
    fun saveEncryptorVersion(version: Int) {
        SettingsManager.getInstance().encryptorVersion = version
    }

    @JvmStatic
    fun isDatabaseTransactionDisabled(): Boolean =
        getFeatureState(BelmetorFeature.DATABASE_TRANSACTIONS_DISABLED) == Feature.State.ENABLED
}
