package ai.belmetor.library.sessionV3.providers

import ai.belmetor.library.Belmetor
import ai.belmetor.library.BelmetorFeature
import ai.belmetor.library.core.InstabugCore

/**
 * The session's production usage, by the meaning SessionProductionUsage gives these members: the
 * app's store link (status), and which products the app uses: bugs (isForeground), surveys
 * (isCrashed), feature requests (isDebuggable), APM (isSynced) and crashes (isNetworkAvailable).
 * A product is used while its feature is on and the SDK is enabled; this build has no APM or crash
 * reporting module.
 */
internal class SessionStatusProviderImpl : SessionStatusProvider {
    override fun getStatus(): String =
        Belmetor.getApplicationContext()?.packageName?.let { "https://play.google.com/store/apps/details?id=$it" }.orEmpty()

    override fun isForeground(): Boolean = InstabugCore.isFeatureEnabled(BelmetorFeature.BUG_REPORTING)

    override fun isCrashed(): Boolean = InstabugCore.isFeatureEnabled(BelmetorFeature.SURVEYS)

    override fun isNetworkAvailable(): Boolean = false

    override fun isDebuggable(): Boolean = InstabugCore.isFeatureEnabled(BelmetorFeature.FEATURE_REQUESTS)

    override fun isSynced(): Boolean = false
}
