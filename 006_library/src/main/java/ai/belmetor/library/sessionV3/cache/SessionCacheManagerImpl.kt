/*
 * Stores v3 sessions as rows of v3_sessions, each with its JSON, duration, rating data, sync
 * status and session replay flags. A row starts running (0) on insert, becomes ready (1) through
 * finish or finishAbandoned, becomes batched (2) through markBatched, and leaves through delete.
 * Every read goes through query, which maps each cursor row with a lambda and returns the rows in
 * rowid order. The database is fetched from the db provider on each call.
 */
package ai.belmetor.library.sessionV3.cache

import ai.belmetor.library.internal.storage.cache.dbv2.IBGCursor
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.library.internal.storage.cache.dbv2.IBGWhereArg
import ai.belmetor.library.model.v3Session.V3SessionRecord
import ai.belmetor.library.util.extenstions.getLong
import ai.belmetor.library.util.extenstions.getString

/** [SessionCacheManager] on the SDK's main database, table v3_sessions; a session is running, ready or batched. */
internal class SessionCacheManagerImpl(private val db: () -> IBGDbManager = IBGDbManager::getInstance) : SessionCacheManager {

    override fun insert(id: String, sessionJson: String) {
        // An id already stored is overwritten as a new running session with duration 0. Columns
        // not named here take their table defaults.
        db().execSQL(
            "INSERT OR REPLACE INTO $TABLE ($ID, $DATA, $DURATION, $STATUS) VALUES (?, ?, 0, ?)",
            arrayOf(id, sessionJson, RUNNING),
        )
    }

    override fun finishAbandoned() {
        // Every running row becomes ready. In the shown code only insert writes a running row, so
        // these keep duration 0.
        db().execSQL("UPDATE $TABLE SET $STATUS = ? WHERE $STATUS = ?", arrayOf(READY, RUNNING))
    }

    override fun finish(id: String, duration: Long) {
        db().execSQL("UPDATE $TABLE SET $DURATION = ?, $STATUS = ? WHERE $ID = ?", arrayOf(duration, READY, id))
    }

    override fun getRatingData(id: String): String? =
        query(arrayOf(RATING), "$ID = ?", listOf(id)) { getString(RATING) }.firstOrNull()

    override fun setRatingData(id: String, ratingDataJson: String?) {
        db().execSQL("UPDATE $TABLE SET $RATING = ? WHERE $ID = ?", arrayOf(ratingDataJson, id))
    }

    override fun querySessionsStoreRatingData(): List<String> =
        query(arrayOf(RATING), "$RATING IS NOT NULL", null) { getString(RATING) }.filterNotNull()

    override fun queryReadySessionIds(): List<String> =
        query(arrayOf(ID), "$STATUS = ?", listOf(READY.toString())) { getString(ID) }.filterNotNull()

    override fun markBatched(ids: List<String>) {
        // Runs one UPDATE per id; an empty list changes nothing, and an unknown id matches no row.
        ids.forEach { db().execSQL("UPDATE $TABLE SET $STATUS = ? WHERE $ID = ?", arrayOf(BATCHED, it)) }
    }

    override fun queryBatchedSessions(): List<V3SessionRecord> =
        query(null, "$STATUS = ?", listOf(BATCHED.toString())) { toRecord() }

    override fun delete(ids: List<String>) {
        ids.forEach { db().delete(TABLE, "$ID = ?", listOf(IBGWhereArg(it, false))) }
    }

    /**
     * The selection "1" is always true, so every row's id is returned.
     */
    override fun queryAllIds(): List<String> = query(arrayOf(ID), "1", null) { getString(ID) }.filterNotNull()

    override fun querySessionsBySrEvaluated(evaluated: Boolean): List<V3SessionRecord> =
        query(null, "$SR_EVALUATED = ?", listOf(if (evaluated) "1" else "0")) { toRecord() }

    override fun updateSrEvaluated(id: String, evaluated: Boolean) {
        db().execSQL("UPDATE $TABLE SET $SR_EVALUATED = ? WHERE $ID = ?", arrayOf(if (evaluated) 1 else 0, id))
    }

    override fun disableSessionsSR(id: String) {
        db().execSQL("UPDATE $TABLE SET $SR_ENABLED = 0 WHERE $ID = ?", arrayOf(id))
    }

    /**
     * A missing id becomes an empty string and missing data becomes "{}". sr_evaluated counts as
     * true only when it holds exactly 1.
     */
    private fun IBGCursor.toRecord() =
        V3SessionRecord(getString(ID).orEmpty(), getString(DATA) ?: "{}", getLong(DURATION), getString(RATING), getLong(SR_EVALUATED) == 1L)

    /**
     * A null cursor yields an empty list. Otherwise use closes the cursor after all rows are read.
     */
    private fun <T> query(columns: Array<String>?, selection: String, args: List<String>?, row: IBGCursor.() -> T): List<T> =
        db().query(TABLE, columns, selection, args?.map { IBGWhereArg(it, false) }, null, null, "rowid", null)
            ?.use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.row()) } }
            .orEmpty()

    companion object {
        const val TABLE = "v3_sessions"
        private const val ID = "session_id"
        private const val DATA = "session_data"
        private const val DURATION = "duration"
        private const val RATING = "rating_data"
        private const val STATUS = "sync_status"
        private const val SR_EVALUATED = "sr_evaluated"
        private const val SR_ENABLED = "sr_enabled"
        // The sync_status values, in the order a session passes through them.
        private const val RUNNING = 0
        private const val READY = 1
        private const val BATCHED = 2
    }
}
