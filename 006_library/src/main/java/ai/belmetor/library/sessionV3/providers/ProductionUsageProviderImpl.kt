package ai.belmetor.library.sessionV3.providers

import ai.belmetor.library.Belmetor
import ai.belmetor.library.BelmetorFeature
import ai.belmetor.library.core.InstabugCore

/**
 * The session's production usage: the app's store link, and which products the app uses.
 * A product is used while its feature is on and the SDK is enabled; this build has no APM or crash
 * reporting module.
 */
internal class ProductionUsageProviderImpl : ProductionUsageProvider {
    override fun getStoreURL(): String =
        Belmetor.getApplicationContext()?.packageName?.let { "https://play.google.com/store/apps/details?id=$it" }.orEmpty()

    override fun isBugsUsed(): Boolean = InstabugCore.isFeatureEnabled(BelmetorFeature.BUG_REPORTING)

    override fun isSurveysUsed(): Boolean = InstabugCore.isFeatureEnabled(BelmetorFeature.SURVEYS)

    override fun isCrashesUsed(): Boolean = false

    override fun isFeatureRequestsUsed(): Boolean = InstabugCore.isFeatureEnabled(BelmetorFeature.FEATURE_REQUESTS)

    override fun isApmUsed(): Boolean = false
}
