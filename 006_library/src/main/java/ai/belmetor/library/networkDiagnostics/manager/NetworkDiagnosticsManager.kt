package ai.belmetor.library.networkDiagnostics.manager

import ai.belmetor.library.networkDiagnostics.model.NetworkDiagnosticsCallback

/** Counts request outcomes per day and reports them to the host's callback. */
internal interface NetworkDiagnosticsManager {
    fun onSessionStart()
    fun onRequestFailed()
    fun onRequestSucceeded()
    fun reportDiagnostics(callback: NetworkDiagnosticsCallback)
    fun clearCache()
}
