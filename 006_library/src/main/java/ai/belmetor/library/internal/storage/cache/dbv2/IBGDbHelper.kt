/*
 * Defines version 1 of belmetor.db: SQLiteOpenHelper calls onCreate on first open, which creates
 * eight tables in one pass, and onUpgrade does nothing. IBGDbManager opens its connection through
 * this helper. The table and column names here must match the SQL in UserAttributesDbHelper and
 * UserAttributeCacheManager, since their failing statements only surface as non-fatals with 0, -1
 * or null results.
 */
package ai.belmetor.library.internal.storage.cache.dbv2

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Creates the SDK's main database with the tables the code uses. */
internal class IBGDbHelper(context: Context) : SQLiteOpenHelper(context, "belmetor.db", null, 1) {

    /**
     * This runs only when belmetor.db does not exist yet. An edit here therefore reaches existing
     * installs only together with a higher version and matching onUpgrade steps.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE features_flags (features_flags_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "features_flags_key TEXT, features_flags_value TEXT NULL)",
        )
        // suuid is the primary key, so a second insert with the same suuid fails instead of adding
        // a row.
        db.execSQL(
            "CREATE TABLE session_replay_metadata (suuid TEXT PRIMARY KEY, start_time INTEGER, " +
                "partial_id INTEGER, status TEXT)",
        )
        // key has no unique constraint. UserAttributeCacheManager.insert keeps one row per key by
        // trying an update first, while insertBulk appends rows even for keys already present.
        db.execSQL(
            "CREATE TABLE user_attributes (id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT, " +
                "uuid TEXT, is_anonymous INTEGER, type INTEGER)",
        )
        // APM network logs (APMNetworkLogStore): times in microseconds, headers as JSON text.
        db.execSQL(
            "CREATE TABLE apm_network_log (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, method TEXT, " +
                "start_time INTEGER, duration INTEGER, response_code INTEGER, client_error_code INTEGER, " +
                "error_message TEXT, server_side_error_message TEXT, request_headers TEXT, request_content_type TEXT, " +
                "request_body_size INTEGER, request_body TEXT, response_headers TEXT, response_content_type TEXT, " +
                "response_body_size INTEGER, response_body TEXT, graphql_query_name TEXT, grpc_method_name TEXT, " +
                "w3c_generated_trace_id TEXT, w3c_captured_trace_id TEXT)",
        )
        // sr_evaluated and sr_enabled become 0 and 1 when an insert leaves them out.
        db.execSQL(
            "CREATE TABLE v3_sessions (session_id TEXT PRIMARY KEY, session_data TEXT, duration INTEGER, " +
                "rating_data TEXT, sync_status INTEGER, sr_evaluated INTEGER DEFAULT 0, sr_enabled INTEGER DEFAULT 1)",
        )
        // Wiped by the SDK data cleaner; their columns come with the features that fill them.
        db.execSQL("CREATE TABLE bugs_table (id INTEGER PRIMARY KEY AUTOINCREMENT)")
        db.execSQL("CREATE TABLE fatal_hangs_table (id INTEGER PRIMARY KEY AUTOINCREMENT)")
        db.execSQL("CREATE TABLE terminations_table (id INTEGER PRIMARY KEY AUTOINCREMENT)")
    }

    // Version 1 is the only schema so far.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
