package ai.belmetor.library

import java.util.concurrent.ExecutionException

/**
 * Used for cases where we need to be aware of when an event (a supported event) is triggered. e.g.
 * session, report
 */
interface WatchableCacheDirectory {
    /**
     * Adds a watcher to subscribe to a current event on caching.
     */
    fun addWatcher(watcherId: Int)

    /**
     * Removes specified watcher from the directory.
     * @param watcherId The watcher to be removed
     */
    fun removeWatcher(watcherId: Int)

    /**
     * Queries a watcher whether it is a qualified one for performing a specific action(s) on this
     * event. e.g. changing the event's state
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun queryWatcherConsent(watcherId: Int): Boolean?

    /**
     * Consents a watcher to perform a specific action(s) on this event. e.g. changing the event's
     * state
     */
    fun consentOnCleansing(watcherId: Int)
}
