package ai.belmetor.library.logging.listeners.networklogs

/**
 * Set by the app (`ExternalNetworkInterceptionConfig.networkLogListener`) to change captured
 * network logs: return the snapshot to keep (changed or not), or null to drop the log.
 */
fun interface NetworkLogListener {
    fun onNetworkLogCaptured(snapshot: NetworkLogSnapshot): NetworkLogSnapshot?
}
