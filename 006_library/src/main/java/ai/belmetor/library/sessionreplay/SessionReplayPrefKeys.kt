/*
 * Pairs each session replay preference key with its default value. The type of the second element
 * (Boolean, Int, Float or String) is the type the configuration is read as for that key.
 */
package ai.belmetor.library.sessionreplay

/** Preference keys and defaults of the server-side session replay configurations. */
internal object SessionReplayPrefKeys {
    val sessionReplayEnabled = "ibg_sr_enabled" to false
    val networkLogsAvailable = "ibg_sr_network_logs_available" to true
    /**
     * Character limits that a log's text is held to; a network log defaults to 10240 characters
     * and an internal log to 500.
     */
    val networkLogLimit = "ibg_sr_network_log_char_limit" to 10240
    val ibgLogsAvailable = "ibg_sr_ibg_logs_available" to true
    val ibgLogsLimit = "ibg_sr_ibg_log_char_limit" to 500
    val userStepsAvailable = "ibg_sr_user_steps_available" to true
    val reproScreenshotsAvailable = "ibg_sr_screenshots_available" to true
    val maxSDKSize = "ibg_sr_max_sdk_mb" to 50f
    val maxLogs = "ibg_sr_max_logs" to 500
    /**
     * Only the default is fixed here; how it is applied is left to the code that reads it.
     */
    val samplingRate = "ibg_sr_sampling_rate" to 30
    val maxSessionSize = "ibg_sr_max_session_mb" to 15f
    val maxScreenshotsSizePerSession = "ibg_sr_max_session_screenshots_mb" to 2f
    val monitoringAvailable = "ibg_sr_monitoring_available" to true
    val internalSessionLinkPrefix = "ibg_sr_session_link_url" to "broken_link"
    val callbackEnabled = "ibg_sr_callback_enabled" to true
    /**
     * Fractions of 1. WebpBitmapCompressor multiplies the value by 100, so 0.25 gives WebP quality
     * 25 and the high default 0.5 gives 50.
     */
    val screenshotsCompressionQuality = "ibg_sr_screenshots_compression" to .25f
    val screenshotsCompressionHigh = "ibg_sr_screenshots_compression_high" to .5f
    /**
     * A count of differing bits as HashDistance.hammingDistance measures them, out of the 64 bits
     * in a PixelHasher hash.
     */
    val duplicatesHammingDistance = "ibg_sr_duplicates_hamming_distance" to 2
    /**
     * Milliseconds: InteractionSRScreenshotLogCapture waits this long after the last user step
     * before it captures.
     */
    val debouncingDuration = "ibg_sr_debouncing_duration" to 500
    val scrollingTrigger = "ibg_sr_scrolling_trigger" to false
    val screenshotFrequencyEnabled = "ibg_sr_screenshot_frequency" to true
    val screenshotInteractionEnabled = "ibg_sr_screenshot_interaction" to true
    val screenshotsGrayScaleEnabled = "ibg_sr_screenshots_gray_scale" to true
    val screenshotsDhashEnabled = "ibg_sr_screenshots_dhash_enabled" to true
}
