package ai.belmetor.library.core

import ai.belmetor.library.Belmetor
import ai.belmetor.library.BelmetorFeature
import ai.belmetor.library.Feature
import ai.belmetor.library._InstabugActivity
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import ai.belmetor.library.util.FileUtils
import android.content.Context
import android.os.Build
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

    /** True while the features response leaves the feature on, whether or not the SDK is enabled. */
    @JvmStatic
    fun isFeatureAvailable(key: String): Boolean = getFeatureState(key) == Feature.State.ENABLED

    /** The feature's stored state, the same as [isFeatureAvailable]. */
    @JvmStatic
    fun isFeatureAvailablePersistable(key: String): Boolean = isFeatureAvailable(key)

    /** True while the features response leaves the v3 sessions on. */
    @JvmStatic
    fun isV3SessionEnabled(): Boolean = isFeatureAvailable(BelmetorFeature.V3_SESSION)

    /** The full name of the screen the user sees ("NA" when none is tracked). */
    @JvmStatic
    fun getCurrentView(): String? = BelmetorInternalTrackingDelegate.getInstance().getCurrentScreenName()

    /** True while one of the SDK's own activities is in the foreground. */
    @JvmStatic
    fun isForegroundBusy(): Boolean = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity() is _InstabugActivity

    /** Records whether the stored push notification token reached the backend. */
    @JvmStatic
    fun setPushNotificationTokenSent(isSent: Boolean) {
        SettingsManager.getInstance().isPushNotificationTokenSent = isSent
    }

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

    /** Encrypts the file in place before Android 6, whose storage the system does not encrypt. */
    @JvmStatic
    fun encryptBeforeMarshmallow(path: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) FileUtils.encryptFile(path)
    }
}
