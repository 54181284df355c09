/*
 * Wraps the user's session sync listener so its decision runs on the given executor, with a time
 * limit and a default of accepting. When no listener is set, or the callback is disabled in
 * configurations, the session is accepted without calling any listener.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.SessionSyncListener
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.sessionreplay.model.SessionMetadata
import ai.belmetor.library.util.extenstions.ExtLogger
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class TimedSessionSyncListener(
    private val executor: ExecutorService,
    private val configurations: SessionReplayConfigurations,
    private val timeoutInSeconds: Long = 10L,
    private val userSyncListenerGetter: () -> SessionSyncListener?
) : SessionSyncListener {
    private fun checkCallbackEnabled() =
        if (!configurations.isCallbackEnabled) ExtLogger.log(
            "The callback evaluation isn't enabled as it seems to be disabled for your Belmetor company account. Please, contact support to switch it on for you.",
            "BELMETOR-SR",
            isExternal = false
        ) else Unit

    override fun onSessionReadyToSync(metadata: SessionMetadata): Boolean {
        val listenerWrapper = userSyncListenerGetter()?.let {
            if (configurations.isCallbackEnabled) it else null
        }

        // The disabled notice is logged on every call, even when no user listener is set.
        checkCallbackEnabled()

        // A timeout or a callback exception is logged and treated as true; a task that times out
        // is not cancelled and may keep running on the executor.
        return listenerWrapper?.let {
            runCatching {
                executor.submit<Boolean> {
                    it.onSessionReadyToSync(metadata)
                }.get(timeoutInSeconds, TimeUnit.SECONDS)
            }.onFailure {
                reportError(it)
            }.getOrDefault(true)
        } ?: true
    }

    private fun reportError(exception: Throwable) =
        if (exception is TimeoutException) ExtLogger.log("the session Replay evaluation callback Timeout", "BELMETOR-SR", isExternal = false)
        else ExtLogger.logError(
            "The session replay evaluation callback crashed during the evaluation. Returning default state true.",
            exception,
            "BELMETOR-SR"
        )
}
