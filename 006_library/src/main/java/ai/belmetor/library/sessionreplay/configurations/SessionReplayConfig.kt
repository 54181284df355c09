/*
 * Holds the session replay settings by merging values from a backend JSON config with switches the
 * host code changes at runtime. Backend values go through corePref delegates keyed by
 * SessionReplayPrefKeys, so they are kept in preferences. The SDK-side switches, the modes and the
 * session duration are plain fields that start at their defaults in each new instance.
 * applyConfigs parses the config, writes the char limits from the top level, then reads the
 * "session_replay" object, including its screenshot tuning keys, through the private setters.
 * Derived properties such as isNetworkLogsEnabled AND a stored availability flag with an in-memory
 * SDK flag, so a feature is on only when both allow it.
 */
package ai.belmetor.library.sessionreplay.configurations

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.internal.sharedpreferences.corePref
import ai.belmetor.library.sessionreplay.SessionReplayPrefKeys
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class SessionReplayConfig : SessionReplayConfigProvider {

    /**
     * In-memory flag behind isSdkSrEnabled; it starts true in each new instance and is never
     * persisted.
     */
    private var sdkSrEnabled: Boolean = true

    /**
     * Persisted server flag written from the config's "enabled" key, which defaults to false when
     * missing, while the other availability keys default to true.
     */
    private var _srAvailable: Boolean by corePref(SessionReplayPrefKeys.sessionReplayEnabled)

    /**
     * In-memory side of isSrEnabled, changed only through setSrSdkAvailable.
     */
    private var srSdkAvailable: Boolean = true

    private var _networkLogsAvailable: Boolean by corePref(SessionReplayPrefKeys.networkLogsAvailable)

    /**
     * Character limit for network logs, read from the top level of the config rather than from the
     * session_replay object; defaults to 10240.
     */
    private var _networkLogLimit: Int by corePref(SessionReplayPrefKeys.networkLogLimit)

    private var _ibgLogsAvailable: Boolean by corePref(SessionReplayPrefKeys.ibgLogsAvailable)

    private var networkLogsSdkEnabled: Boolean = true

    private var ibgLogsSdkEnabled: Boolean = true

    private var _ibgLogsLimit: Int by corePref(SessionReplayPrefKeys.ibgLogsLimit)

    private var _userStepsAvailable: Boolean by corePref(SessionReplayPrefKeys.userStepsAvailable)

    private var userStepsSdkEnabled: Boolean = true

    private var _reproScreenshotsAvailable: Boolean by corePref(SessionReplayPrefKeys.reproScreenshotsAvailable)

    private var screenshotsAllowedSDK: Boolean = true

    private var stepsAllowedSDK: Boolean = true

    private var _maxSDKSize: Float by corePref(SessionReplayPrefKeys.maxSDKSize)

    private var _maxLogs: Int by corePref(SessionReplayPrefKeys.maxLogs)

    private var _samplingRate: Int by corePref(SessionReplayPrefKeys.samplingRate)

    private var _maxSessionSize: Float by corePref(SessionReplayPrefKeys.maxSessionSize)

    private var _maxScreenshotsSizePerSession: Float by corePref(SessionReplayPrefKeys.maxScreenshotsSizePerSession)

    private var _monitoringAvailable: Boolean by corePref(SessionReplayPrefKeys.monitoringAvailable)

    private var reproStepsEnabledSDK: Boolean = true

    private var reproScreenShotsEnabledSDK: Boolean = true

    private var _internalSessionLinkPrefix: String by corePref(SessionReplayPrefKeys.internalSessionLinkPrefix)

    private var _callbackEnabled: Boolean by corePref(SessionReplayPrefKeys.callbackEnabled)

    private var _screenshotsCompressionQuality: Float by corePref(SessionReplayPrefKeys.screenshotsCompressionQuality)

    private var _screenshotsCompressionHigh: Float by corePref(SessionReplayPrefKeys.screenshotsCompressionHigh)

    private var _duplicatesHammingDistance: Int by corePref(SessionReplayPrefKeys.duplicatesHammingDistance)

    private var _debouncingDuration: Int by corePref(SessionReplayPrefKeys.debouncingDuration)

    /**
     * Requested steps mode, kept in memory and starting at 0; getEffectiveStepsMode may report 0
     * in its place.
     */
    private var stepsMode: Int = 0

    /**
     * Requested screenshots mode, kept in memory and starting at 0; getEffectiveScreenshotsMode
     * may report 0 in its place.
     */
    private var screenshotsMode: Int = 0

    private var _scrollingTrigger: Boolean by corePref(SessionReplayPrefKeys.scrollingTrigger)

    /**
     * Plain field defaulting to 1000, set only through setMaxSessionDuration; the JSON config
     * never touches it.
     */
    private var maxSessionDuration: Int = 1000

    /** In memory: true until the first delayed session evaluation of this process. */
    private var coldLaunch: Boolean = true

    private var _screenshotFrequencyEnabled: Boolean by corePref(SessionReplayPrefKeys.screenshotFrequencyEnabled)

    private var _screenshotInteractionEnabled: Boolean by corePref(SessionReplayPrefKeys.screenshotInteractionEnabled)

    private var _screenshotsGrayScaleEnabled: Boolean by corePref(SessionReplayPrefKeys.screenshotsGrayScaleEnabled)

    private var _screenshotsDhashEnabled: Boolean by corePref(SessionReplayPrefKeys.screenshotsDhashEnabled)

    /**
     * Each private setter assigns through its preference delegate, so the value outlives this
     * instance and is read back by the matching getter.
     */
    private fun setSrAvailable(isAvailable: Boolean) {
        _srAvailable = isAvailable
    }

    private fun setNetworkLogsAvailable(isAvailable: Boolean) {
        _networkLogsAvailable = isAvailable
    }

    private fun setNetworkLogLimit(limit: Int) {
        _networkLogLimit = limit
    }

    private fun setIbgLogsAvailable(isAvailable: Boolean) {
        _ibgLogsAvailable = isAvailable
    }

    private fun setIbgLogsLimit(limit: Int) {
        _ibgLogsLimit = limit
    }

    private fun setUserStepsAvailable(isAvailable: Boolean) {
        _userStepsAvailable = isAvailable
    }

    private fun setMaxSDKSize(size: Float) {
        _maxSDKSize = size
    }

    private fun setMaxLogs(limit: Int) {
        _maxLogs = limit
    }

    private fun setSamplingRate(rate: Int) {
        _samplingRate = rate
    }

    private fun setMaxSessionSize(size: Float) {
        _maxSessionSize = size
    }

    private fun setMaxScreenshotsSizePerSession(size: Float) {
        _maxScreenshotsSizePerSession = size
    }

    private fun setInternalSessionLinkPrefix(fragment: String) {
        _internalSessionLinkPrefix = fragment
    }

    private fun setCallbackEnabled(enabled: Boolean) {
        _callbackEnabled = enabled
    }

    private fun setScreenshotsCompressionQuality(quality: Float) {
        _screenshotsCompressionQuality = quality
    }

    private fun setScreenshotsCompressionHigh(quality: Float) {
        _screenshotsCompressionHigh = quality
    }

    private fun setDuplicatesHammingDistance(distance: Int) {
        _duplicatesHammingDistance = distance
    }

    private fun setDebouncingDuration(duration: Int) {
        _debouncingDuration = duration
    }

    private fun setScrollingTrigger(enabled: Boolean) {
        _scrollingTrigger = enabled
    }

    private fun setScreenshotFrequencyEnabled(enabled: Boolean) {
        _screenshotFrequencyEnabled = enabled
    }

    private fun setScreenshotInteractionEnabled(enabled: Boolean) {
        _screenshotInteractionEnabled = enabled
    }

    private fun setScreenshotsGrayScaleEnabled(enabled: Boolean) {
        _screenshotsGrayScaleEnabled = enabled
    }

    private fun setScreenshotsDhashEnabled(enabled: Boolean) {
        _screenshotsDhashEnabled = enabled
    }

    /**
     * If session_replay is missing or is not an object, optJSONObject yields null, nothing below
     * runs and every stored value keeps its previous state. Missing keys fall back to the defaults
     * given here, so a present but empty object resets them all and turns session replay off,
     * because "enabled" defaults to false.
     */
    private fun handleSRKeys(srJson: JSONObject) = srJson.optJSONObject("session_replay")?.apply {
        setSrAvailable(optBoolean("enabled", false))
        setNetworkLogsAvailable(optBoolean("network", true))
        setUserStepsAvailable(optBoolean("user_steps", true))
        // Uses the persisted property setter instead of a private setter; storage works the same
        // way.
        isReproScreenshotsAvailable = optBoolean("screenshots", true)
        setIbgLogsAvailable(optBoolean("instabug_log", true))
        // optDouble returns a Double that is narrowed to Float; for example, the default 50.0 is
        // stored as 50.0f.
        setMaxSDKSize(optDouble("max_sdk_mb", 50.0).toFloat())
        setMaxLogs(optInt("max_logs", 500))
        setSamplingRate(optInt("sampling_rate", 30))
        setMaxSessionSize(optDouble("max_session_mb", 15.0).toFloat())
        setMaxScreenshotsSizePerSession(optDouble("max_session_screenshots_mb", 2.0).toFloat())
        isMonitoringAvailable = optBoolean("monitoring_metadata_enabled", true)
        // A missing url stores the "broken_link" sentinel, which getSessionLinkUrl turns into
        // null.
        setInternalSessionLinkPrefix(optString("url", "broken_link"))
        setCallbackEnabled(optBoolean("callback_enabled", true))
        // The screenshot tuning keys sit inside the same session_replay object, so they are
        // updated only when that object exists.
        applyScreenshotKeys(this)
    }

    /**
     * Returns the same JSONObject it received, which lets applyConfigs pass the root straight on
     * to handleSRKeys. The limits are therefore written even when session_replay is absent.
     */
    private fun handleLimitsKeys(limitsJson: JSONObject) = limitsJson.apply {
        setNetworkLogLimit(
            optInt(
                "network_log_char_limit",
                10240
            )
        )
        setIbgLogsLimit(optInt("instabug_log_char_limit", 500))
    }

    /**
     * Defaults are 0.25 normal and 0.50 high compression, a hamming distance of 2 and a debouncing
     * value of 500. Every boolean flag defaults to true except scrolling_trigger.
     */
    private fun applyScreenshotKeys(srObject: JSONObject) = srObject.apply {
        setScreenshotsCompressionQuality(optDouble("screenshots_compression", .25).toFloat())
        setScreenshotsCompressionHigh(optDouble("screenshots_compression_high", .50).toFloat())
        setDuplicatesHammingDistance(optInt("duplicates_hamming_distance", 2))
        setDebouncingDuration(optInt("debouncing_duration", 500))
        setScrollingTrigger(optBoolean("scrolling_trigger", false))
        setScreenshotFrequencyEnabled(optBoolean("screenshot_frequency", true))
        setScreenshotInteractionEnabled(optBoolean("screenshot_interaction", true))
        setScreenshotsGrayScaleEnabled(optBoolean("screenshots_gray_scale", true))
        setScreenshotsDhashEnabled(optBoolean("screenshots_dhash_enabled", true))
    }

    override var isSdkSrEnabled: Boolean
        get() = sdkSrEnabled
        set(value) {
            sdkSrEnabled = value
        }

    override val isSrAvailable: Boolean
        get() = _srAvailable

    /**
     * Example: a stored "enabled" of true with setSrSdkAvailable(false) gives false. Reads the
     * persisted flag on every access, so a new config takes effect at once.
     */
    override val isSrEnabled: Boolean
        get() = srSdkAvailable && isSrAvailable

    override fun setSrSdkAvailable(isAvailable: Boolean) {
        srSdkAvailable = isAvailable
    }

    override val isNetworkLogsAvailable: Boolean
        get() = _networkLogsAvailable

    override var isNetworkLogsSdkEnabled: Boolean
        get() = networkLogsSdkEnabled
        set(value) {
            networkLogsSdkEnabled = value
        }

    override val isNetworkLogsEnabled: Boolean
        get() = isNetworkLogsAvailable && isNetworkLogsSdkEnabled

    override fun getNetworkLogLimit(): Int = _networkLogLimit

    override val isIbgLogsAvailable: Boolean
        get() = _ibgLogsAvailable

    override var isIbgLogsSdkEnabled: Boolean
        get() = ibgLogsSdkEnabled
        set(value) {
            ibgLogsSdkEnabled = value
        }

    override val isIbgLogsEnabled: Boolean
        get() = isIbgLogsAvailable && isIbgLogsSdkEnabled

    /**
     * Not an interface override; getLogLimitForType calls it for "IBG_LOG".
     */
    fun getIbgLogsLimit(): Int = _ibgLogsLimit

    override val isUserStepsAvailable: Boolean
        get() = _userStepsAvailable

    override var isUserStepsSdkEnabled: Boolean
        get() = userStepsSdkEnabled
        set(value) {
            userStepsSdkEnabled = value
        }

    override val isUserStepsEnabled: Boolean
        get() = isUserStepsAvailable && isUserStepsSdkEnabled

    override var isReproScreenshotsAvailable: Boolean
        get() = _reproScreenshotsAvailable
        set(value) {
            _reproScreenshotsAvailable = value
        }

    override var isScreenshotsAllowedSDK: Boolean
        get() = screenshotsAllowedSDK
        set(value) {
            screenshotsAllowedSDK = value
        }

    override var isStepsAllowedSDK: Boolean
        get() = stepsAllowedSDK
        set(value) {
            stepsAllowedSDK = value
        }

    override val maxSDKSize: Float
        get() = _maxSDKSize

    override val maxLogs: Int
        get() = _maxLogs

    override val samplingRate: Int
        get() = _samplingRate

    override val maxSessionSize: Float
        get() = _maxSessionSize

    override val maxScreenshotsSizePerSession: Float
        get() = _maxScreenshotsSizePerSession

    override var isMonitoringAvailable: Boolean
        get() = _monitoringAvailable
        set(value) {
            _monitoringAvailable = value
        }

    override val reproProxyAuthId: Int
        get() = 3

    override var isReproStepsEnabledSDK: Boolean
        get() = reproStepsEnabledSDK
        set(value) {
            reproStepsEnabledSDK = value
        }

    /**
     * Combines the SDK flag with isSrEnabled only; the stored user steps availability is not part
     * of this check.
     */
    override val isReproStepsEnabled: Boolean
        get() = isReproStepsEnabledSDK && isSrEnabled

    override var isReproScreenShotsEnabledSDK: Boolean
        get() = reproScreenShotsEnabledSDK
        set(value) {
            reproScreenShotsEnabledSDK = value
        }

    /**
     * Needs all three: the SDK flag, isSrEnabled and the screenshots availability stored from the
     * config.
     */
    override val isReproScreenshotsEnabled: Boolean
        get() = isReproScreenShotsEnabledSDK && isSrEnabled && isReproScreenshotsAvailable

    override val isCallbackEnabled: Boolean
        get() = _callbackEnabled

    override val screenshotsCompressionQuality: Float
        get() = _screenshotsCompressionQuality

    override val screenshotsCompressionHigh: Float
        get() = _screenshotsCompressionHigh

    override val duplicatesHammingDistance: Int
        get() = _duplicatesHammingDistance

    override val debouncingDuration: Int
        get() = _debouncingDuration

    /**
     * Returns the mode as set, without the gray scale adjustment made by getEffectiveStepsMode.
     */
    fun getStepsMode(): Int = stepsMode

    override fun setStepsMode(mode: Int) {
        stepsMode = mode
    }

    // Mode 2 falls back to 0 when the gray scale flag is off
    override fun getEffectiveStepsMode(): Int =
        if (stepsMode == 2 && !_screenshotsGrayScaleEnabled)
            /**
             * stepsMode itself stays unchanged, so turning gray scale back on through a later
             * config restores mode 2 without another setStepsMode call. Mode 1 is returned
             * unchanged whatever the flag.
             */
            0
        else
            stepsMode

    fun getScreenshotsMode(): Int = screenshotsMode

    override fun setScreenshotsMode(mode: Int) {
        screenshotsMode = mode
    }

    // Mode 2 needs frequency screenshots and mode 1 interaction screenshots, otherwise 0
    override fun getEffectiveScreenshotsMode(): Int =
        when {
            // The stored screenshotsMode is never altered here. Example: mode 1 with interaction
            // off gives 0, mode 2 with interaction off but frequency on stays 2, and modes other
            // than 1 and 2 pass through unchanged.
            screenshotsMode == 2 && !_screenshotFrequencyEnabled -> 0
            screenshotsMode == 1 && !_screenshotInteractionEnabled -> 0
            else -> screenshotsMode
        }

    override val isScrollingTrigger: Boolean
        get() = _scrollingTrigger

    override fun getMaxSessionDuration(): Int = maxSessionDuration

    /**
     * Nothing in this class resets the flag; it changes only through setColdLaunch.
     */
    override fun isColdLaunch(): Boolean = coldLaunch

    override fun setColdLaunch(coldLaunch: Boolean) {
        this.coldLaunch = coldLaunch
    }

    override fun setMaxSessionDuration(duration: Int) {
        maxSessionDuration = duration
    }

    val isScreenshotFrequencyEnabled: Boolean
        get() = _screenshotFrequencyEnabled

    val isScreenshotInteractionEnabled: Boolean
        get() = _screenshotInteractionEnabled

    val isScreenshotsGrayScaleEnabled: Boolean
        get() = _screenshotsGrayScaleEnabled

    override val isScreenshotsDhashEnabled: Boolean
        get() = _screenshotsDhashEnabled

    // "broken_link" marks a missing session link
    override fun getSessionLinkUrl(): String? = _internalSessionLinkPrefix
        .takeIf { it != "broken_link" }

    // Mode under key 4: above 0 allows steps, above 1 also allows screenshots
    override fun handle(modesMap: Map<Int, Int>) {
        // A map without key 4 leaves all four flags unchanged. Examples: mode 0 or a negative
        // value turns steps and screenshots off, mode 1 allows steps only, and mode 2 or higher
        // allows both. Only the in-memory SDK flags change, so the result lasts as long as this
        // instance.
        modesMap[4]?.let { mode ->
            val isEnabled = mode > 0
            isStepsAllowedSDK = isEnabled
            isReproStepsEnabledSDK = isEnabled

            val isScreenshotsAllowed = mode > 1
            isScreenshotsAllowedSDK = isScreenshotsAllowed
            isReproScreenShotsEnabledSDK = isScreenshotsAllowed
        }
    }

    override fun applyConfigs(newConfig: String) {
        // The JSONObject constructor throws on malformed text before anything is written. Any
        // failure is caught, reported and logged, and never rethrown, and any value already
        // written before a failure stays stored.
        runCatching {
            handleSRKeys(handleLimitsKeys(JSONObject(newConfig)))
        }.onFailure {
            // The same message goes to both InstabugCore.reportError and the logger.
            val errorMessage = "Something Went Wrong While Handling Session Replay Configurations Change".constructErrorMessage(it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
        }
    }

    /**
     * Type names must match exactly, including case. Any other type gets Int.MAX_VALUE, so its
     * length is never cut by this limit.
     */
    override fun getLogLimitForType(logType: String): Int = when (logType) {
        "IBG_LOG" -> getIbgLogsLimit()
        "NETWORK_LOG" -> getNetworkLogLimit()
        else -> Int.MAX_VALUE
    }
}
