/*
 * Names the SQLite table and columns for custom spans and builds, from those names, the SQL that
 * creates, drops and empties that table.
 */
package ai.belmetor.library.internal.storage.cache.db.contract.apm

object ApmCustomSpansEntry {

    const val TABLE_NAME = "apm_custom_spans"

    const val COLUMN_ID = "id"

    const val COLUMN_NAME = "name"

    const val COLUMN_START_TIME_MICRO = "start_time"

    const val COLUMN_DURATION_MICRO = "duration"

    const val COLUMN_APM_SESSION_ID = "apm_session_id"

    const val COLUMN_APP_LAUNCH_ID = "app_launch_id"

    val CREATE_TABLE_QUERY: String
        get() {
            // Each span row points at a row in apm_session_table through apm_session_id, and ON
            // DELETE CASCADE makes deleting that session also delete its spans whenever SQLite
            // foreign key enforcement is on.
            return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " " + "( " +
                COLUMN_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT " + "," +
                COLUMN_NAME + " TEXT" + "," +
                COLUMN_START_TIME_MICRO + " INTEGER" + "," +
                COLUMN_DURATION_MICRO + " INTEGER" + "," +
                COLUMN_APP_LAUNCH_ID + " TEXT" + "," +
                COLUMN_APM_SESSION_ID + " INTEGER" + ", " +
                "CONSTRAINT " + COLUMN_APM_SESSION_ID + " FOREIGN KEY (" + COLUMN_APM_SESSION_ID + ") REFERENCES " + "apm_session_table(session_id) " +
                " ON DELETE CASCADE " +
                " )"
        }

    val DROP_TABLE_QUERY: String
        get() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME
        }

    /**
     * Removes every row but keeps the table and its schema, unlike DROP_TABLE_QUERY.
     */
    val DELETE_ALL: String
        get() {
            return "DELETE FROM " + TABLE_NAME
        }
}
