/*
 * Gives the diagnostics code one lazily built manager over its SQLite file. getInstance creates it
 * from the application context on first use. Each public operation opens the writable connection
 * on demand, runs its statement as a task on the diagnostics executor, and turns a null task
 * result into a default value. The cached connection and the transaction flag are read and written
 * through methods that hold the instance lock. beginTransaction opens the connection that
 * endTransaction later relies on, so the two must be called as a pair and in that order.
 */
package ai.belmetor.library.diagnostics.diagnostics_db;

import ai.belmetor.library.Belmetor;
import ai.belmetor.library.apichecker.ReturnableRunnable;
import ai.belmetor.library.core.InstabugCore;
import ai.belmetor.library.diagnostics.IBGDiagnostics;
import ai.belmetor.library.internal.storage.cache.dbv2.IBGContentValues;
import ai.belmetor.library.internal.storage.cache.dbv2.IBGCursor;
import ai.belmetor.library.internal.storage.cache.dbv2.IBGWhereArg;
import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.library.util.threading.PoolProvider;
import ai.belmetor.library.util.threading.ReturnableExecutor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Process-wide singleton over one SQLiteOpenHelper. Row operations run on the diagnostics executor
 * and return its result. The transaction methods run there too, so the rows written between them use
 * the connection that holds the transaction. Failures never throw to the caller. They are reported
 * as non-fatals and answered with -1, 0 or null.
 */
public class DiagnosticsDatabaseManager {
    /**
     * Set only by the first init call, together with instance, so a later init with a different
     * helper leaves it unchanged. openDatabase and deleteDatabase both read it.
     */
    public static SQLiteOpenHelper helper;
    private static DiagnosticsDatabaseManager instance;
    private final ReturnableExecutor executor;
    /**
     * Boxed so that null means not yet decided. It stays null until the application context
     * exists; isTransactionSupported then reads the setting once and keeps it for the life of the
     * manager.
     */
    private Boolean transactionsEnabled;
    /**
     * Cached writable connection. openDatabase replaces it whenever it is null or has been closed.
     */
    private SQLiteDatabase database;

    /**
     * Only the first call has an effect, so a helper passed on any later call is dropped.
     */
    public static synchronized void init(DiagnosticsDbHelper helper) {
        if (instance == null) {
            instance = new DiagnosticsDatabaseManager();
            DiagnosticsDatabaseManager.helper = helper;
        }
    }

    public static synchronized DiagnosticsDatabaseManager getInstance() {
        if (instance == null) {
            // Without an application context no helper can be built, so the call throws rather
            // than return a manager whose helper is unset.
            Context applicationContext = Belmetor.getApplicationContext();
            if (applicationContext == null) {
                throw new IllegalStateException("BELMETOR-Core is not initialized, call init(..) method first.");
            }
            init(new DiagnosticsDbHelper(Belmetor.getApplicationContext()));
        }
        return instance;
    }

    private DiagnosticsDatabaseManager() {
        executor = PoolProvider.getDiagnosticsDatabaseExecutor();
    }


    /**
     * Called at the start of each task. A connection closed in the meantime, for example by
     * deleteDatabase closing the helper, is then replaced by a new one from helper.
     */
    private synchronized void openDatabase() {
        if (this.database == null || !this.database.isOpen()) {
            this.database = helper.getWritableDatabase();
        }
    }

    private synchronized boolean isDatabaseOpen() {
        return this.database != null && this.database.isOpen();
    }

    /**
     * Example: before the application context exists, the flag stays null and this returns false,
     * so beginTransaction at that point starts nothing. The next call checks again. Once the
     * context is set, the setting is read and cached.
     */
    private synchronized boolean isTransactionSupported() {
        if (transactionsEnabled == null) {
            if (Belmetor.getApplicationContext() != null) {
                transactionsEnabled = !InstabugCore.isDatabaseTransactionDisabled();
            }
        }
        if (transactionsEnabled == null) return false;
        return transactionsEnabled;
    }

    /**
     * The caller's message is logged only when the database is open. Otherwise one of two fixed
     * messages about an uninitialized or closed database is logged in its place. That is what
     * happens in the not-open branches of the operations below.
     */
    private synchronized void logError(String errorLog) {
        if (database == null) {
            BelmetorSDKLogger.p("BELMETOR-Core", "Attempted to do operation on an uninitialized database. Falling back silently");
            return;
        }

        if (!database.isOpen()) {
            BelmetorSDKLogger.p("BELMETOR-Core", "Attempted to do operation on a closed database. Falling back silently");
            return;
        }

        BelmetorSDKLogger.p("BELMETOR-Core", errorLog);
    }

    /**
     * executes an SQL insert statement on the DBManager
     *
     * @param table          table name
     * @param nullColumnHack parameter provided to "insert" to support insertion of all-null rows.
     * @param values         ContentValues to insert in the table
     * @return the ID of the newly inserted row, or -1 if an error occurred
     */
    public long insert(final String table, final String nullColumnHack, final IBGContentValues values) {

        // insertOrThrow raises on constraint or SQL errors instead of returning -1. Those failures
        // therefore reach the catch blocks, are reported and logged, and then fall through to the
        // final -1.
        final Long returnedString = executor.executeAndGet(new ReturnableRunnable<Long>() {
            @Override
            public Long run() {
                openDatabase();
                try {
                    if (isDatabaseOpen()) {
                        return database.insertOrThrow(table, nullColumnHack, values.toContentValues());
                    } else {
                        logError("DB insertion failed, database not initialized");
                        return -1L;
                    }


                } catch (Exception e) {
                    // The report text carries the exception message followed by its whole stack
                    // trace flattened into one string.
                    IBGDiagnostics.reportNonFatal(e, "DB insertion failed: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                    logError("DB insertion failed due to: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                } catch (OutOfMemoryError outOfMemoryError) {
                    IBGDiagnostics.reportNonFatal(outOfMemoryError, "DB insertion failed: " + outOfMemoryError.getMessage() + Arrays.toString(outOfMemoryError.getStackTrace()));
                    logError("DB insertion failed due to: " + outOfMemoryError.getMessage() + Arrays.toString(outOfMemoryError.getStackTrace()));
                }
                return -1L;
            }
        });
        // A null from the executor becomes -1, the same value a failed insert returns inside the
        // task.
        if (returnedString == null) return -1;
        return returnedString;
    }

    public long insertWithOnConflict(final String tableName, final String nullColumnHack, final IBGContentValues values) {
        final Long returnedString = executor.executeAndGet(new ReturnableRunnable<Long>() {
            @Override
            public Long run() {
                openDatabase();
                try {
                    if (isDatabaseOpen()) {
                        // With CONFLICT_IGNORE, a row that clashes with a unique or primary key
                        // constraint is skipped and SQLiteDatabase returns -1 without throwing. A
                        // skipped row and a failure therefore give the caller the same result.
                        return database.insertWithOnConflict(tableName, nullColumnHack, values.toContentValues(), SQLiteDatabase.CONFLICT_IGNORE);
                    } else {
                        logError("DB insertion with on conflict failed database is not initialized");
                        return -1L;
                    }

                } catch (Exception e) {
                    IBGDiagnostics.reportNonFatal(e, "DB insertion with on conflict failed: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                    logError("DB insertion with on conflict failed due to: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                } catch (OutOfMemoryError outOfMemoryError) {
                    IBGDiagnostics.reportNonFatal(outOfMemoryError, "DB insertion with on conflict failed: " + outOfMemoryError.getMessage() + Arrays.toString(outOfMemoryError.getStackTrace()));
                    logError("DB insertion with on conflict failed due to: " + outOfMemoryError.getMessage() + Arrays.toString(outOfMemoryError.getStackTrace()));
                }
                return -1L;
            }
        });
        if (returnedString == null) return -1;

        return returnedString;
    }

    public void execSql(final String sql, final Object[] bindArgs) {
        // Queued with execute rather than executeAndGet, so the caller gets nothing back. A
        // failure is only reported and logged inside the task.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                openDatabase();
                try {
                    if (isDatabaseOpen()) {
                        database.execSQL(sql, bindArgs);
                    } else {
                        logError("DB execution a parameterized sql failed");
                    }
                } catch (Exception e) {
                    IBGDiagnostics.reportNonFatal(e, "DB execution a parameterized sql failed: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                    logError("DB execution a parameterized sql failed due to: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                } catch (OutOfMemoryError outOfMemoryError) {
                    IBGDiagnostics.reportNonFatal(outOfMemoryError, "DB execution a parameterized sql failed: " + outOfMemoryError.getMessage() + Arrays.toString(outOfMemoryError.getStackTrace()));
                    logError("DB execution a parameterized sql failed due to: " + outOfMemoryError.getMessage() + Arrays.toString(outOfMemoryError.getStackTrace()));
                }
            }
        });

    }

    /**
     * only supports single values insertion
     *
     * @param tableName      table name
     * @param nullColumnHack null column hack
     * @param values         values
     */
    public long insertOrReplace(final String tableName, final String nullColumnHack, final IBGContentValues values) {
        Long returnedString = executor.executeAndGet(new ReturnableRunnable<Long>() {
            @Override
            public Long run() {
                openDatabase();
                try {
                    if (isDatabaseOpen()) {
                        // With CONFLICT_REPLACE, an existing row that clashes on a unique
                        // constraint is deleted and the new row is inserted. The new row's ID is
                        // returned.
                        return database.insertWithOnConflict(tableName,
                                nullColumnHack,
                                values.toContentValues(),
                                SQLiteDatabase.CONFLICT_REPLACE);
                    } else {
                        logError("DB insertion with on conflict replace failed");
                        return -1L;
                    }
                } catch (Exception e) {
                    IBGDiagnostics.reportNonFatal(e, "DB insertion with on conflict replace failed: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                    logError("DB insertion with on conflict replace failed due to: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                } catch (OutOfMemoryError outOfMemoryError) {
                    IBGDiagnostics.reportNonFatal(outOfMemoryError, "DB insertion with on conflict replace failed: " + outOfMemoryError.getMessage() + Arrays.toString(outOfMemoryError.getStackTrace()));
                    logError("DB insertion with on conflict replace failed due to: " + outOfMemoryError.getMessage() + Arrays.toString(outOfMemoryError.getStackTrace()));
                }
                return -1L;
            }
        });
        if (returnedString == null) return -1;

        return returnedString;

    }

    /**
     * executes an SQL delete statement
     *
     * @param table       the table name
     * @param whereClause the where clause (sql) of the query
     * @param whereArgs   where clause values
     * @return the number of rows affected
     */
    public int delete(
            final String table,
            final String whereClause,
            final List whereArgs
    ) {
        Integer returnedString = executor.executeAndGet(new ReturnableRunnable<Integer>() {
            @Override
            public Integer run() {
                openDatabase();
                try {
                    if (isDatabaseOpen()) {
                        // argsListToStringArray turns the argument list into the String array that
                        // SQLiteDatabase binds to the ? placeholders. With a null whereClause,
                        // SQLiteDatabase removes every row and returns 0 rather than the count.
                        return database.delete(table, whereClause, IBGWhereArg.argsListToStringArray(whereArgs));
                    } else {
                        logError("DB deletion failed");
                    }
                } catch (Exception e) {
                    IBGDiagnostics.reportNonFatal(e, "DB deletion failed: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                    logError("DB deletion failed due to: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                } catch (OutOfMemoryError outOfMemoryError) {
                    IBGDiagnostics.reportNonFatal(outOfMemoryError, "DB deletion failed: " + outOfMemoryError.getMessage() + Arrays.toString(outOfMemoryError.getStackTrace()));
                    logError("DB deletion failed due to: " + outOfMemoryError.getMessage() + Arrays.toString(outOfMemoryError.getStackTrace()));
                }
                // Reached when the database is not open or a failure was caught. Deletion reports
                // 0 rows in both cases, where update uses -1.
                return 0;
            }
        });

        if (returnedString == null) return 0;

        return returnedString;
    }

    /**
     * executes an SQL query
     *
     * @param table         table name
     * @param columns       columns
     * @param selection     seleciton
     * @param selectionArgs selectionArgs
     * @param groupBy       groupBy
     * @param having        having
     * @param orderBy       orderBy
     * @return {@link IBGCursor} in case of successful query, null otherwise
     */
    public IBGCursor query(final String table,
                           final String[] columns,
                           final String selection,
                           final List selectionArgs,
                           final String groupBy,
                           final String having,
                           final String orderBy) {

        return executor.executeAndGet(new ReturnableRunnable<IBGCursor>() {
            @Override
            public IBGCursor run() {
                openDatabase();
                try {
                    if (isDatabaseOpen()) {
                        // The SQLite cursor is wrapped and handed back without being closed.
                        // Closing it is up to the caller, and the connection must stay open while
                        // it is read.
                        return new IBGCursor(database.query(table,
                                columns,
                                selection,
                                IBGWhereArg.argsListToStringArray(selectionArgs),
                                groupBy,
                                having,
                                orderBy));
                    } else {
                        logError("DB query faile");
                    }
                } catch (Exception e) {
                    IBGDiagnostics.reportNonFatal(e, "DB query failed: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                    logError("DB query faile due to: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                } catch (OutOfMemoryError outOfMemoryError) {
                    IBGDiagnostics.reportNonFatal(outOfMemoryError, "DB query failed: " + outOfMemoryError.getMessage() + Arrays.toString(outOfMemoryError.getStackTrace()));
                    logError("DB query faile due to: " + outOfMemoryError.getMessage() + Arrays.toString(outOfMemoryError.getStackTrace()));
                }

                // Null also comes back when the connection could not be opened, so callers check
                // for it before reading rows.
                return null;
            }
        });
    }

    /**
     * executes an SQL update statement
     *
     * @param table       the table name
     * @param values      ContentValues to insert in the table
     * @param whereClause the where clause (sql) of the query
     * @param whereArgs   where clause values
     * @return the number of rows affected
     */
    public int update(
            final String table,
            final IBGContentValues values,
            final String whereClause,
            final List whereArgs
    ) {
        Integer returnedString = executor.executeAndGet(new ReturnableRunnable<Integer>() {
            @Override
            public Integer run() {
                openDatabase();
                try {
                    if (isDatabaseOpen()) {
                        return database.update(table, values.toContentValues(), whereClause, IBGWhereArg.argsListToStringArray(whereArgs));
                    } else {
                        logError("DB update failed");
                        return -1;
                    }
                } catch (Exception e) {
                    IBGDiagnostics.reportNonFatal(e, "DB update failed: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                    logError("DB update failed due to: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                } catch (OutOfMemoryError outOfMemoryError) {
                    IBGDiagnostics.reportNonFatal(outOfMemoryError, "DB update failed: " + outOfMemoryError.getMessage() + Arrays.toString(outOfMemoryError.getStackTrace()));
                    logError("DB update failed due to: " + outOfMemoryError.getMessage() + Arrays.toString(outOfMemoryError.getStackTrace()));
                }
                return -1;
            }
        });
        // Inside the task a failure yields -1, but a null from the executor becomes 0. A caller
        // can therefore get either value when nothing was updated.
        if (returnedString == null) return 0;

        return returnedString;
    }

    /**
     * Queued on the executor like the row operations. Each call must be paired with
     * endTransaction. When transactions are disabled both are no-ops.
     */
    public void beginTransaction() {
        executor.executeAndGet(new ReturnableRunnable<Void>() {
            @Override
            public Void run() {

                // Opening here matters because endTransaction does not call openDatabase; it uses
                // the connection this call leaves in place.
                openDatabase();
                try {
                    if (!isDatabaseOpen()) logError("DB transaction failed");
                    else if (isTransactionSupported()) {
                        database.beginTransaction();
                    }
                } catch (Exception exception) {
                    IBGDiagnostics.reportNonFatal(exception, "DB transaction failed: " + exception.getMessage());
                    logError("DB transaction failed due to:" + exception.getMessage());
                } catch (OutOfMemoryError outOfMemoryError) {
                    IBGDiagnostics.reportNonFatal(outOfMemoryError, "DB transaction failed: " + outOfMemoryError.getMessage());
                    logError("DB transaction failed due to: " + outOfMemoryError.getMessage());
                }
                return null;
            }
        });
    }

    public void endTransaction() {
        executor.executeAndGet(new ReturnableRunnable<Void>() {
            @Override
            public Void run() {
                try {

                    // No openDatabase here. If the connection has been closed since
                    // beginTransaction, this call only writes a log entry.
                    if (!isDatabaseOpen()) logError("DB end transaction not successful");
                    else if (isTransactionSupported()) {
                        // The transaction is marked successful right before it ends, so every
                        // write made since beginTransaction is committed. These methods give
                        // callers no way to roll those writes back.
                        database.setTransactionSuccessful();
                        database.endTransaction();
                    }
                } catch (Exception exception) {
                    IBGDiagnostics.reportNonFatal(exception, "DB end transaction not successful due to: " + exception.getMessage());
                    logError("DB end transaction not successful due to: " + exception.getMessage());
                } catch (OutOfMemoryError outOfMemoryError) {
                    IBGDiagnostics.reportNonFatal(outOfMemoryError, "DB end transaction not successful due to: " + outOfMemoryError.getMessage());
                    logError("DB end transaction not successful due to: " + outOfMemoryError.getMessage());
                }
                return null;
            }
        });
    }

    /**
     * Runs on the caller's thread under the instance lock, not on the executor. Closing the helper
     * also closes the cached connection, so the next operation reopens through helper, which
     * creates the database file again.
     */
    public synchronized boolean deleteDatabase(Context context) {
        helper.close();
        return context.deleteDatabase(helper.getDatabaseName());
    }
}
