package ai.belmetor.library

import ai.belmetor.library.sessionreplay.model.SessionMetadata

/***
 * A callback that will be invoked when session replay is ready to be synced to the server.
 *
 * @see SessionMetadata
 */
public fun interface SessionSyncListener {
    /**
     * Single abstract method, so a Kotlin lambda returning Boolean can implement it.
     */
    public fun onSessionReadyToSync(metadata: SessionMetadata): Boolean
}
