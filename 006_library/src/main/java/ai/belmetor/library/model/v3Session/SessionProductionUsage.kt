package ai.belmetor.library.model.v3Session

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.sessionV3.providers.ProductionUsageProvider

internal data class SessionProductionUsage(
    val storeURL: String,
    val bugs: Boolean,
    val surveys: Boolean,
    val featureRequest: Boolean,
    val apm: Boolean,
    val crashes: Boolean,
) {
    companion object Factory {

        /**
         * Creates a [ai.belmetor.library.model.v3Session.SessionProductionUsage] from the given [ai.belmetor.library.sessionV3.providers.ProductionUsageProvider]
         */
        fun create(productionUsageProvider: ProductionUsageProvider): SessionProductionUsage {
            val storeURL = productionUsageProvider.storeURL
            val bugs = productionUsageProvider.isBugsUsed
            val surveys = productionUsageProvider.isSurveysUsed
            val apm = productionUsageProvider.isApmUsed
            val crashes = productionUsageProvider.isCrashesUsed
            val featureRequests = productionUsageProvider.isFeatureRequestsUsed

            // Arguments are positional and all but the first are Booleans, so this order must
            // match the constructor (bugs, surveys, featureRequest, apm, crashes) and not the
            // local declaration order. Swapping two still compiles.
            return SessionProductionUsage(storeURL, bugs, surveys, featureRequests, apm, crashes)
        }
    }

    /**
     * Fills the given [MutableMap] with the production usage data and returns it.
     * Everything except the crashes flag is only added if production usage detection is available.
     */
    fun fillMap(map: MutableMap<String, Any?>): MutableMap<String, Any?> {
        if (InstabugCore.isFeatureAvailable("PRODUCTION_USAGE_DETECTION")) {
            map["su"] = storeURL
            map["pub"] = bugs
            map["pufr"] = featureRequest
            map["pus"] = surveys
            map["pua"] = apm
        }
        // Written whether or not production usage detection is available, so "puc" is always
        // present while the five keys above may be absent.
        map["puc"] = crashes

        return map
    }
}
