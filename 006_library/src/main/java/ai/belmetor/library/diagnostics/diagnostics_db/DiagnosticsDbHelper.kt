package ai.belmetor.library.diagnostics.diagnostics_db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Creates the diagnostics database with the tables of [DiagnosticsTables]. */
internal class DiagnosticsDbHelper(context: Context) : SQLiteOpenHelper(context, "belmetor_diagnostics.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE sdk_events (key TEXT PRIMARY KEY, count INTEGER)")
        db.execSQL("CREATE TABLE diagnostics_custom_traces (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, start_time INTEGER, end_time INTEGER)")
        db.execSQL("CREATE TABLE custom_traces_attributes (trace_id INTEGER, key TEXT, value TEXT)")
        db.execSQL("CREATE TABLE non_fatal (id INTEGER PRIMARY KEY AUTOINCREMENT, exception_type TEXT, message TEXT, stack_trace TEXT)")
        db.execSQL("CREATE TABLE non_fatal_occurrence (id INTEGER PRIMARY KEY AUTOINCREMENT, non_fatal_id INTEGER, priority INTEGER, reported_at INTEGER)")
    }

    // Version 1 is the only schema so far.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
