package ai.belmetor.library.internal.resolver

import ai.belmetor.library.model.LoggingSettings

/**
 * The settings of the SDK's disk logs. Nothing in the SDK receives other settings, so they are
 * level 1: the SDK's logs are written, its verbose logs are not.
 */
class LoggingSettingsResolver private constructor() {
    private val loggingSettings = LoggingSettings(DEFAULT_LEVEL)

    fun getLoggingSettings(): LoggingSettings? = loggingSettings

    companion object {
        private const val DEFAULT_LEVEL = 1
        private val instance = LoggingSettingsResolver()

        @JvmStatic
        fun getInstance(): LoggingSettingsResolver = instance
    }
}
