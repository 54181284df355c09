/*
 * Handles the features response by walking a fixed list of feature keys. For each key it looks up
 * the lower-cased name and stores a boolean as an on/off flag in SettingsManager, or hands a
 * number to PercentageFeatureHelper as a rollout value. The core's feature-state checks later read
 * these stores.
 */
package ai.belmetor.library.core

import ai.belmetor.library.BelmetorFeature
import ai.belmetor.library.featuresflags.configs.FeatureFlagsConfigs
import ai.belmetor.library.percentagefeatures.PercentageFeatureHelper
import ai.belmetor.library.settings.SettingsManager
import org.json.JSONObject

/**
 * Stores the states the features response gives the SDK's features, which [InstabugCore.getFeatureState]
 * reads: the entry named by a feature's key in lower case, true/false or a rollout fraction (0..1).
 * A feature the response leaves out keeps its state.
 */
internal object FeatureStatesHandler : FeatureFlagsConfigs {
    /**
     * Only these keys are read from the response. A feature missing from this list is never
     * updated here, whatever the response holds.
     */
    private val features = listOf(
        BelmetorFeature.BELMETOR,
        BelmetorFeature.PUSH_NOTIFICATION,
        BelmetorFeature.WHITE_LABELING,
        BelmetorFeature.CUSTOM_FONT,
        BelmetorFeature.IN_APP_MESSAGING,
        BelmetorFeature.TRACK_USER_STEPS,
        BelmetorFeature.REPRO_STEPS,
        BelmetorFeature.MULTIPLE_ATTACHMENTS,
        BelmetorFeature.INSTABUG_LOGS,
        BelmetorFeature.USER_DATA,
        BelmetorFeature.CONSOLE_LOGS,
        BelmetorFeature.NETWORK_LOGS,
        BelmetorFeature.VIEW_HIERARCHY_V2,
        BelmetorFeature.USER_EVENTS,
        BelmetorFeature.DISCLAIMER,
        BelmetorFeature.SESSION_PROFILER,
        BelmetorFeature.FEATURE_REQUESTS,
        BelmetorFeature.VP_CUSTOMIZATION,
        BelmetorFeature.ANNOUNCEMENTS,
        BelmetorFeature.BUG_REPORTING,
        BelmetorFeature.REPLIES,
        BelmetorFeature.BE_USER_ATTRIBUTES,
        BelmetorFeature.VZ_MESSAGES_CUSTOM_APPRATING_UI,
        BelmetorFeature.DATABASE_TRANSACTIONS_DISABLED,
        BelmetorFeature.PRODUCTION_USAGE_DETECTION,
        BelmetorFeature.ENCRYPTION,
        BelmetorFeature.NON_FATAL_ERRORS,
        BelmetorFeature.DB_ENCRYPTION,
        BelmetorFeature.SDK_STITCHING,
        BelmetorFeature.SCREEN_OFF_MONITOR,
        BelmetorFeature.CRASHES_CUSTOM_IDENTIFIED_EMAIL,
        BelmetorFeature.DISABLE_ON_LOW_MEMORY,
        BelmetorFeature.V3_SESSION,
        BelmetorFeature.SURVEYS,
        BelmetorFeature.BE_DISABLE_SIGNING,
        BelmetorFeature.BE_USERS_KEYS,
        BelmetorFeature.DEVICE_PERFORMANCE_CLASS,
        BelmetorFeature.RATING_DIALOG_DETECTION,
    )

    /**
     * Runs on the caller's thread and writes each found key at once, in list order.
     */
    override fun updateConfigs(featuresResponse: JSONObject) {
        // The when has no else branch, so other types are skipped. A string "true" or a JSON null,
        // which opt returns as JSONObject.NULL, changes nothing. An integer 1 is a Number, so it
        // takes the percentage path as 1.0, not the on/off path.
        features.forEach { key ->
            when (val value = featuresResponse.opt(key.lowercase())) {
                is Boolean -> SettingsManager.getInstance().setFeatureEnabled(key, value)
                is Number -> PercentageFeatureHelper.updateFeature(key, value.toDouble())
            }
        }
    }
}
