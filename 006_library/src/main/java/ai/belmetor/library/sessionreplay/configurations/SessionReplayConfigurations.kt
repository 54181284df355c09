package ai.belmetor.library.sessionreplay.configurations

/** Session replay flags, limits and modes: server values AND the host SDK's choices. */
internal interface SessionReplayConfigurations {
    var isSdkSrEnabled: Boolean
    val isSrAvailable: Boolean
    val isSrEnabled: Boolean
    fun setSrSdkAvailable(isAvailable: Boolean)

    val isNetworkLogsAvailable: Boolean
    var isNetworkLogsSdkEnabled: Boolean
    val isNetworkLogsEnabled: Boolean

    val isIbgLogsAvailable: Boolean
    var isIbgLogsSdkEnabled: Boolean
    val isIbgLogsEnabled: Boolean

    val isUserStepsAvailable: Boolean
    var isUserStepsSdkEnabled: Boolean
    val isUserStepsEnabled: Boolean

    val isReproStepsEnabled: Boolean
    val isReproScreenshotsEnabled: Boolean
    var isReproScreenshotsAvailable: Boolean
    var isScreenshotsAllowedSDK: Boolean
    var isStepsAllowedSDK: Boolean

    val maxSDKSize: Float
    val maxLogs: Int
    val samplingRate: Int
    val maxSessionSize: Float
    val maxScreenshotsSizePerSession: Float
    var isMonitoringAvailable: Boolean
    val isCallbackEnabled: Boolean

    val screenshotsCompressionQuality: Float
    val screenshotsCompressionHigh: Float
    val duplicatesHammingDistance: Int
    val debouncingDuration: Int
    val isScrollingTrigger: Boolean
    val isScreenshotsDhashEnabled: Boolean

    /** Screenshot quality: 0 normal, 1 high, 2 greyscale. */
    fun setStepsMode(mode: Int)
    fun getEffectiveStepsMode(): Int

    /** Capturing mode: 0 navigation, 1 interactions, 2 frequency. */
    fun setScreenshotsMode(mode: Int)
    fun getEffectiveScreenshotsMode(): Int

    /** The periodic capture interval in ms. */
    fun getMaxSessionDuration(): Int
    fun setMaxSessionDuration(duration: Int)

    fun getSessionLinkUrl(): String?

    // Reported in DisabledFeatures; this version has no server key for the features below but
    // the network, so they count as enabled.
    fun isCapturingEnabled(): Boolean = true
    fun isRecordingEnabled(): Boolean = true
    fun isInteractionsEnabled(): Boolean = true
    fun isNetworkEnabled(): Boolean = isNetworkLogsEnabled
    fun isScreensEnabled(): Boolean = true
    fun isTouchesEnabled(): Boolean = true
    fun isWireframesEnabled(): Boolean = true
    fun isKeyboardEnabled(): Boolean = true
}
