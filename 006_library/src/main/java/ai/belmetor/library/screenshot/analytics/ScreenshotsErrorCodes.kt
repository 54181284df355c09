package ai.belmetor.library.screenshot.analytics

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * The annotation is not retained after compilation; only its companion constants are used.
 */
@Retention(AnnotationRetention.SOURCE)
internal annotation class ScreenshotsErrorCodes {
    companion object {
        /**
         * The error code for an unknown exception occurred.
         */
        const val UNKNOWN_EXCEPTION = "583"

        /**
         * The error code for repro steps disabled in the back end.
         */
        const val REPRO_STEPS_DISABLED_BE = "587"

        /**
         * The error codes for repro steps disabled by the SDK.
         */
        const val CR_REPRO_STEPS_DISABLED_SDK = "5882"
        /**
         * BR codes end in 1 and CR codes end in 2. ProductAnalyticsCollector picks BR when
         * reproProxyAuthId is 1.
         */
        const val BR_REPRO_STEPS_DISABLED_SDK = "5881"

        /**
         * The error codes for screenshots disabled by the SDK.
         */
        const val CR_SCREENSHOTS_DISABLED_SDK = "5862"
        const val BR_SCREENSHOTS_DISABLED_SDK = "5861"

        /**
         * Follows the same BR/CR split. These are counted when repro screenshots become
         * unavailable.
         */
        const val CR_RSA_DISABLED_BE = "5852"
        const val BR_RSA_DISABLED_BE = "5851"

        /**
         * The error code for capturing a screenshot without enough storage.
         */
        const val NO_STORAGE = "581"

        /**
         * The error code for capturing a screenshot when there is a low memory.
         */
        const val LOW_MEMORY = "582"
    }
}
