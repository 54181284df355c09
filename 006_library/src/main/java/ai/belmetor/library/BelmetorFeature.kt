/*
 * Holds SDK feature keys as string constants inside an internal companion object. The public class
 * itself declares no members, so only code in the same module can read the keys. Each key is a
 * const val, so every use is inlined as a literal when the calling code compiles.
 */
package ai.belmetor.library

/**
 * SDK Features
 *
 * @suppress
 */
public class BelmetorFeature {
    /**
     * Every value here except the last equals its constant's name exactly, so the key text can be
     * built from, or checked against, the constant name.
     */
    internal companion object {
        const val BELMETOR = "BELMETOR"
        const val PUSH_NOTIFICATION = "PUSH_NOTIFICATION"
        const val WHITE_LABELING = "WHITE_LABELING"
        const val CUSTOM_FONT = "CUSTOM_FONT"
        const val IN_APP_MESSAGING = "IN_APP_MESSAGING"
        const val TRACK_USER_STEPS = "TRACK_USER_STEPS"
        const val REPRO_STEPS = "REPRO_STEPS"
        const val MULTIPLE_ATTACHMENTS = "MULTIPLE_ATTACHMENTS"
        const val INSTABUG_LOGS = "INSTABUG_LOGS"
        const val USER_DATA = "USER_DATA"
        const val CONSOLE_LOGS = "CONSOLE_LOGS"
        const val NETWORK_LOGS = "NETWORK_LOGS"
        const val VIEW_HIERARCHY_V2 = "VIEW_HIERARCHY_V2"
        const val USER_EVENTS = "USER_EVENTS"
        const val DISCLAIMER = "DISCLAIMER"
        const val SESSION_PROFILER = "SESSION_PROFILER"
        const val FEATURE_REQUESTS = "FEATURE_REQUESTS"
        const val VP_CUSTOMIZATION = "VP_CUSTOMIZATION"
        const val ANNOUNCEMENTS = "ANNOUNCEMENTS"
        const val BUG_REPORTING = "BUG_REPORTING"
        const val REPLIES = "REPLIES"
        const val BE_USER_ATTRIBUTES = "BE_USER_ATTRIBUTES"
        const val VZ_MESSAGES_CUSTOM_APPRATING_UI = "VZ_MESSAGES_CUSTOM_APPRATING_UI"
        const val DATABASE_TRANSACTIONS_DISABLED = "DATABASE_TRANSACTIONS_DISABLED"
        const val PRODUCTION_USAGE_DETECTION = "PRODUCTION_USAGE_DETECTION"
        const val ENCRYPTION = "ENCRYPTION"
        const val NON_FATAL_ERRORS = "NON_FATAL_ERRORS"
        const val DB_ENCRYPTION = "DB_ENCRYPTION"
        const val SDK_STITCHING = "SDK_STITCHING"
        const val SCREEN_OFF_MONITOR = "SCREEN_OFF_MONITOR"
        const val CRASHES_CUSTOM_IDENTIFIED_EMAIL = "CRASHES_CUSTOM_IDENTIFIED_EMAIL"
        const val DISABLE_ON_LOW_MEMORY = "DISABLE_ON_LOW_MEMORY"
        const val V3_SESSION = "V3_SESSION"
        const val SURVEYS = "SURVEYS"
        const val BE_DISABLE_SIGNING = "BE_DISABLE_SIGNING"
        const val BE_USERS_KEYS = "BE_USERS_KEYS"
        const val DEVICE_PERFORMANCE_CLASS = "DEVICE_PERFORMANCE_CLASS"
        /**
         * Unlike every other key, this value is written in lower case, so any exact string
         * comparison against it must use this spelling.
         */
        const val RATING_DIALOG_DETECTION = "rating_dialog_detection"
    }
}
