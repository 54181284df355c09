package ai.belmetor.library.internal.storage.cache.dbv2

import ai.belmetor.library.Belmetor
import ai.belmetor.library.apichecker.ReturnableRunnable
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.threading.ReturnableExecutor
import ai.belmetor.library.util.threading.ReturnableSingleThreadExecutor
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The SDK's main database (the twin of DiagnosticsDatabaseManager): operations run one at a time on
 * its own executor; failures are reported as non-fatals and answered with 0 or null.
 */
class IBGDbManager private constructor(private val helper: SQLiteOpenHelper) {
    private val executor: ReturnableExecutor = ReturnableSingleThreadExecutor("IBG-db-executor")
    private var database: SQLiteDatabase? = null

    private fun openDatabase(): SQLiteDatabase {
        val current = database
        if (current != null && current.isOpen) return current
        return helper.writableDatabase.also { database = it }
    }

    private fun <T> runOnDatabase(operation: String, fallback: T, block: (SQLiteDatabase) -> T): T =
        try {
            block(openDatabase())
        } catch (e: Exception) {
            onFailure(operation, e)
            fallback
        } catch (e: OutOfMemoryError) {
            onFailure(operation, e)
            fallback
        }

    private fun onFailure(operation: String, throwable: Throwable) {
        IBGDiagnostics.reportNonFatal(throwable, "DB $operation failed: ${throwable.message}")
        BelmetorSDKLogger.p("BELMETOR-Core", "DB $operation failed due to: ${throwable.message}")
    }

    private fun <T> executeAndGet(operation: String, fallback: T, block: (SQLiteDatabase) -> T): T =
        executor.executeAndGet(ReturnableRunnable { runOnDatabase(operation, fallback, block) }) ?: fallback

    /** Deletes the rows matching [whereClause] (all rows when null); returns their count. */
    fun delete(table: String, whereClause: String?, whereArgs: List<IBGWhereArg>?): Int =
        executeAndGet("deletion", 0) {
            it.delete(table, whereClause, IBGWhereArg.argsListToStringArray(whereArgs))
        }

    /** Inserts a row; returns its row id, -1 on failure. */
    fun insert(table: String, nullColumnHack: String?, values: IBGContentValues): Long =
        executeAndGet("insertion", -1L) { it.insert(table, nullColumnHack, values.toContentValues()) }

    /** Updates the rows matching [whereClause]; returns their count. */
    fun update(table: String, values: IBGContentValues, whereClause: String?, whereArgs: List<IBGWhereArg>?): Int =
        executeAndGet("update", 0) {
            it.update(table, values.toContentValues(), whereClause, IBGWhereArg.argsListToStringArray(whereArgs))
        }

    /** The caller owns and closes the returned cursor; null on failure. */
    fun query(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: List<IBGWhereArg>?,
        groupBy: String?,
        having: String?,
        orderBy: String?,
        limit: String?,
    ): IBGCursor? =
        executeAndGet<IBGCursor?>("query", null) {
            IBGCursor(
                it.query(
                    table, columns, selection, IBGWhereArg.argsListToStringArray(selectionArgs),
                    groupBy, having, orderBy, limit,
                ),
            )
        }

    /** Runs [sql] with its [bindArgs] after the pending operations; the caller does not wait. */
    fun execSQL(sql: String, bindArgs: Array<out Any?>) {
        executor.execute { runOnDatabase("execution of a parameterized sql", Unit) { it.execSQL(sql, bindArgs) } }
    }

    /** Closes the database after the pending operations, then removes its file. */
    fun deleteDatabase(context: Context): Boolean =
        executor.executeAndGet(
            ReturnableRunnable {
                helper.close()
                database = null
                context.deleteDatabase(helper.databaseName)
            },
        ) ?: false

    companion object {
        private var instance: IBGDbManager? = null

        /** Throws IllegalStateException while the SDK has no application context. */
        @JvmStatic
        @Synchronized
        fun getInstance(): IBGDbManager =
            instance ?: IBGDbManager(
                IBGDbHelper(
                    Belmetor.getApplicationContext()
                        ?: throw IllegalStateException("BELMETOR-Core is not initialized, call init(..) method first."),
                ),
            ).also { instance = it }
    }
}
