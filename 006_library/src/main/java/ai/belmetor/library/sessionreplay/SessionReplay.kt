package ai.belmetor.library.sessionreplay

import ai.belmetor.library.OnSessionReplayLinkReady
import ai.belmetor.library.SessionSyncListener
import ai.belmetor.library.apichecker.APIChecker
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import ai.belmetor.library.util.extenstions.logDebug
import ai.belmetor.library.util.extenstions.logError
import androidx.annotation.IntRange

/**
 * Each setter dispatches an action object whose apply receives SessionReplayConfigurations;
 * validation and availability checks happen in those actions, not here.
 */
object SessionReplay {
    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        // The four toggles run through APIChecker.checkAndRunInExecutor, so they execute on its
        // executor rather than on the caller's thread.
        APIChecker.checkAndRunInExecutor("SessionReplay.setEnabled") {
            SessionReplayServiceLocator.getSessionRecorderHandle()
                .dispatch(SetEnabledAction(enabled)::apply)
        }
    }

    @JvmStatic
    fun setNetworkLogsEnabled(enable: Boolean) {
        APIChecker.checkAndRunInExecutor("SessionReplay.setNetworkLogsEnabled") {
            SessionReplayServiceLocator
                .getSessionRecorderHandle()
                .dispatch(SetNetworkLogsAction(enable)::apply)
        }
    }

    @JvmStatic
    fun setBelmetorLogsEnabled(enable: Boolean) {
        APIChecker.checkAndRunInExecutor("SessionReplay.setBelmetorLogsEnabled") {
            SessionReplayServiceLocator
                .getSessionRecorderHandle()
                .dispatch(SetLogsEnabledAction(enable)::apply)
        }
    }

    @JvmStatic
    fun setUserStepsEnabled(enable: Boolean) {
        APIChecker.checkAndRunInExecutor("SessionReplay.setUserStepsEnabled") {
            SessionReplayServiceLocator
                .getSessionRecorderHandle()
                .dispatch(SetUserStepsAction(enable)::apply)
        }
    }

    /**
     * Requests the current session replay link and passes it to [callback].
     * The callback receives null if the link could not be requested.
     */
    @JvmStatic
    fun getSessionReplayLink(callback: OnSessionReplayLinkReady) {
        // Any throw inside this try, whether from the locator or from the link request, becomes a null
        // link for the callback.
        try {
            SessionReplayServiceLocator
                .getSessionStateProvider()
                .getSessionReplayLink { replayLink ->
                    APIChecker.checkAndRunOrThrow("SessionReplay.getSessionReplayLink") {
                        callback.onSessionReplayLinkReady(replayLink)
                    }
                }
        } catch (t: Throwable) {
            // report a missing link instead of throwing from a public API
            callback.onSessionReplayLinkReady(null)
        }
    }

    /**
     * this allows us to set a listener to get notified when we are syncing a session
     */
    @JvmStatic
    fun setSyncCallback(sessionSyncListener: SessionSyncListener?) {
        // The listener is handed over as given, null included.
        SessionReplayServiceLocator.sessionSyncListener = sessionSyncListener
    }

    /**
     * this sets the screenshot quality profile; only the values 0, 1 and 2 are accepted
     * @param profile the screenshot quality profile to be set
     */
    @JvmStatic
    fun setScreenshotQuality(profile: Int) {
        // Dispatched without APIChecker, unlike the toggles; profiles outside 0..2 are logged by
        // the action and leave the stored quality unchanged.
        SessionReplayServiceLocator
            .getSessionRecorderHandle()
            .dispatch(SetScreenshotQualityAction(profile)::apply)
    }

    /**
     * This API sets the session replay capturing mode, which determines when
     * screenshots will be captured. Only the values 0, 1 and 2 are accepted.
     *
     * @param mode The session replay capturing mode to be set.
     */
    @JvmStatic
    @ExperimentalVideoLikeReplay
    fun setCapturingMode(mode: Int) {
        // Modes outside 0..2 are logged by the action and ignored.
        SessionReplayServiceLocator
            .getSessionRecorderHandle()
            .dispatch(SetCapturingModeAction(mode)::apply)
    }

    /**
     * this API sets the capture interval with minimum of 500 ms; lower values are raised to 500 ms.
     * The interval is used when the capturing mode is FREQUENCY.
     */
    @JvmStatic
    @ExperimentalVideoLikeReplay
    fun setScreenshotCaptureInterval(@IntRange(from = 500) intervalMs: Int) {
        // @IntRange is only a lint hint, so smaller values still arrive here; the action raises
        // them to 500.
        SessionReplayServiceLocator
            .getSessionRecorderHandle()
            .dispatch(SetCaptureIntervalAction(intervalMs)::apply)
    }

    /**
     * logs a message when session replay can't be enabled as it is disabled for the company account;
     * otherwise runs [actionOnAvailable] and logs the new state.
     * @param isAvailable boolean flag if there is SR available or not
     * @param shouldEnabled boolean flag if the current operation will set it as enabled or not
     * @param logPrefix optional log prefix e.g [Your prefix] -> [Your prefix] for Session Replay could not be enabled
     * @param actionOnAvailable a lambda to execute unless enabling is requested while unavailable
     */
    internal fun changeStateWithCheck(
        isAvailable: Boolean,
        shouldEnabled: Boolean,
        logPrefix: String? = null,
        actionOnAvailable: () -> Unit
    ) {
        // Only enabling while unavailable is refused, and then actionOnAvailable is skipped.
        // Disabling always runs the action, even when unavailable.
        if (!isAvailable && shouldEnabled) {
            // With prefix "Network logs" the message starts "Network logs for Session Replay could
            // not be enabled".
            logPrefix?.let { prefix ->
                "$prefix for Session Replay could not be enabled as it's currently disabled for your Belmetor company account. Please contact customer support for further assistance.".logError()
            } ?: "Session Replay could not be enabled as it's currently disabled for your Belmetor company account. Please contact customer support for further assistance.".logError()
        } else {
            actionOnAvailable()
            // The log reports the requested state rather than reading it back from the
            // configuration.
            if (!shouldEnabled) {
                logPrefix?.let { prefix ->
                    "$prefix disabled for Session Replay".logDebug()
                } ?: "Session Replay disabled".logDebug()
            } else {
                logPrefix?.let { prefix ->
                    "$prefix enabled for Session Replay".logDebug()
                } ?: "Session Replay enabled".logDebug()
            }
        }
    }
}
