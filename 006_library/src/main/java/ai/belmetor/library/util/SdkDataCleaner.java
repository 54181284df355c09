package ai.belmetor.library.util;

import ai.belmetor.library.Belmetor;
import ai.belmetor.library.diagnostics.diagnostics_db.DiagnosticsDatabaseManager;
import ai.belmetor.library.diagnostics.diagnostics_db.DiagnosticsTables;
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager;
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager;

import android.content.Context;

/**
 * SdkDataCleaner is responsible for:
 * - Deleting all folders created by the SDK, including crash reports, databases, user attachments, etc.
 * - Clearing all elements from the database.
 */
public final class SdkDataCleaner {
    /**
     * Files are removed before databases; clearDatabaseTables is a separate step and is not run
     * here.
     */
    public final void clearAllData() {
        deleteSdkFiles();
        deleteDatabases();
    }

    /**
     * Deletes all files (details above) created by the SDK.
     */
    public final void deleteSdkFiles() {
        ai.belmetor.library.internal.storage.DiskUtils.deleteSDKDirectory();
        ai.belmetor.library.internal.storage.DiskUtils.deleteSdkExternalDirectory();
        ai.belmetor.library.internal.storage.DiskUtils.deleteAllStateFiles();
        ai.belmetor.library.internal.storage.DiskUtils.deleteNonfatalStateFiles();
    }

    /**
     * Clears the tables of the SDK databases.
     */
    public final void clearDatabaseTables() {

        // Without an application context nothing is cleared, and no error is reported.
        if (Belmetor.getApplicationContext() != null) {

            // Database manager.
            DatabaseManager.clearAll();

            // Diagnostics.
            DiagnosticsTables.clearDiagnosticsTables();

            // IBGDbManager
            IBGDbManager ibgDbManager = IBGDbManager.getInstance();
            // No selection or arguments are passed, so each call targets all rows of the named
            // table.
            ibgDbManager.delete("bugs_table", null, null);
            ibgDbManager.delete("fatal_hangs_table", null, null);
            ibgDbManager.delete("terminations_table", null, null);
            ibgDbManager.delete("session_replay_metadata", null, null);
        }
    }

    /**
     * Deletes all SQLite databases created by the SDK.
     */
    public final void deleteDatabases() {
        Context context = Belmetor.getApplicationContext();

        // Skipped entirely without an application context; the three databases are deleted one
        // after another in this order.
        if (context != null) {
            DatabaseManager.getInstance().deleteDatabase(context);
            IBGDbManager.getInstance().deleteDatabase(context);
            DiagnosticsDatabaseManager.getInstance().deleteDatabase(context);
        }
    }
}
