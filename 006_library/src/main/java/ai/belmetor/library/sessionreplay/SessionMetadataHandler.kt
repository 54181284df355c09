package ai.belmetor.library.sessionreplay

/** Stores the replay sessions' metadata rows and their sync statuses. */
internal interface SessionMetadataHandler {
    fun insert(metadata: SRSessionMetadata)

    fun getAll(): List<SRSessionMetadata>

    fun getByStatuses(vararg statuses: String): List<SRSessionMetadata>

    fun updateStatus(uuid: String, status: String)

    /** Moves the rows of [uuids] that are in status [from] to [to]. */
    fun updateV3SyncStatus(uuids: List<String>, from: String, to: String)

    fun deleteSession(uuid: String)
}
