/*
 * Maps SRSessionMetadata to content values for writes and reads cursor rows back into it, for a
 * single metadata table. Each public method wraps its DB call in runCatching and hands the result
 * to runOrLogAndReport or getOrLogAndReport. Reads fall back to an empty list. A null
 * databaseManager makes every write do nothing and every read return an empty list, without
 * raising an error.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.internal.storage.cache.dbv2.IBGContentValues
import ai.belmetor.library.internal.storage.cache.dbv2.IBGCursor
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.library.internal.storage.cache.dbv2.IBGWhereArg
import ai.belmetor.library.internal.storage.cache.dbv2.asArgs
import ai.belmetor.library.internal.storage.cache.dbv2.joinToArgs
import ai.belmetor.library.internal.storage.cache.dbv2.kDelete
import ai.belmetor.library.internal.storage.cache.dbv2.kQuery
import ai.belmetor.library.util.extenstions.getLong
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.getString
import ai.belmetor.library.util.extenstions.runOrLogAndReport

/**
 * DB implementation of the SR session-metadata store.
 *
 * Persists [SRSessionMetadata] rows in the `session_replay_metadata` table with the columns
 * `suuid`, `start_time`, `partial_id` and `status`. Every DB access is guarded so a failure
 * degrades to a safe empty/no-op and is reported via [runOrLogAndReport] or [getOrLogAndReport].
 */
internal class SessionMetadataDbStore(
    private val databaseManager: IBGDbManager?,
) : SessionMetadataHandler {

    /**
     * partialId is unsigned and stored as a Long, so any UInt fits; reading converts back with
     * toUInt, which keeps only the low 32 bits of the stored value.
     */
    private fun SRSessionMetadata.toContentValues(): IBGContentValues = IBGContentValues().apply {
        put("suuid", uuid, true)
        put("start_time", startTime, true)
        put("partial_id", partialId.toLong(), true)
        put("status", status, true)
    }

    /**
     * A null suuid or status read from the cursor becomes an empty string rather than null.
     */
    private fun IBGCursor.toSRSessionMetadata(): SRSessionMetadata = SRSessionMetadata(
        uuid = getString("suuid").orEmpty(),
        startTime = getLong("start_time"),
        partialId = getLong("partial_id").toUInt(),
        status = getString("status").orEmpty(),
    )

    /**
     * Advances from the cursor's current position until moveToNext returns false, so no rows give
     * an empty list; closing the cursor is left to the caller's use block.
     */
    private fun IBGCursor.readAll(): List<SRSessionMetadata> =
        sequence {
            while (moveToNext()) yield(toSRSessionMetadata())
        }.toList()

    // Builds the "status IN (...)" selection together with its arguments
    private fun statusesWhereClause(vararg statuses: String) =
        statuses.toList().let { statusesList ->
            "status IN ${statusesList.joinToArgs()}" to statusesList.asArgs()
        }

    override fun insert(metadata: SRSessionMetadata) {
        runCatching { databaseManager?.insert("session_replay_metadata", null, metadata.toContentValues()) }
            .runOrLogAndReport("Failed to insert SR session metadata")
    }

    override fun getAll(): List<SRSessionMetadata> =
        runCatching {
            // No selection or ordering is passed, so every row comes back in the order the query
            // yields.
            databaseManager?.kQuery("session_replay_metadata")?.use { it.readAll() } ?: emptyList()
        }.getOrLogAndReport(emptyList(), "Failed to query SR sessions")

    /**
     * The placeholders and the arguments are both built from the same statuses list, which keeps
     * them aligned one to one.
     */
    override fun getByStatuses(vararg statuses: String): List<SRSessionMetadata> =
        runCatching {
            databaseManager?.kQuery(
                "session_replay_metadata",
                whereClause = statusesWhereClause(*statuses),
            )?.use { it.readAll() } ?: emptyList()
        }.getOrLogAndReport(emptyList(), "Failed to query SR sessions metadata by status")

    /**
     * Matches on suuid alone, so the status is overwritten whatever it was; when no row matches,
     * the table is left as it is.
     */
    override fun updateStatus(uuid: String, status: String) {
        runCatching {
            val cv = IBGContentValues().apply {
                put("status", status, true)
            }
            databaseManager?.update(
                "session_replay_metadata",
                cv,
                "suuid = ?",
                listOf(
                    IBGWhereArg(uuid, true),
                ),
            )
        }.runOrLogAndReport("Failed to update SR session metadata status")
    }

    /**
     * Acts as a conditional transition: only rows listed in uuids whose status still equals from
     * move to to. The argument list is the uuids followed by from, matching the placeholder order
     * of the where text. For example, two uuids give three arguments: both uuids, then from.
     */
    override fun updateV3SyncStatus(uuids: List<String>, from: String, to: String) {
        runCatching {
            val cv = IBGContentValues().apply { put("status", to, true) }
            val where =
                "suuid in ${uuids.joinToArgs()} and status = ?"
            databaseManager?.update("session_replay_metadata", cv, where, uuids.map { IBGWhereArg(it, true) } + IBGWhereArg(from, true))
        }.runOrLogAndReport("Something went wrong when updating v3 sync status")
    }

    /**
     * Removes only the metadata row; this method touches no session files.
     */
    override fun deleteSession(uuid: String) {
        runCatching {
            databaseManager?.kDelete(
                "session_replay_metadata",
                "suuid = ?",
                listOf(
                    IBGWhereArg(uuid, true),
                ),
            )
        }.runOrLogAndReport("Failed to delete SR session metadata")
    }
}
