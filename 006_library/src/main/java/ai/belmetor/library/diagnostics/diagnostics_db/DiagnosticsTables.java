/*
 * Empties each diagnostics table named below through the shared manager, one delete per table, and
 * leaves the tables themselves in place.
 */
package ai.belmetor.library.diagnostics.diagnostics_db;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class DiagnosticsTables {
    private static final List<String> tableNames = CollectionsKt.listOf(new String[]{
            "sdk_events",
            "diagnostics_custom_traces",
            "custom_traces_attributes",
            "non_fatal",
            "non_fatal_occurrence",
    });

    public static final void clearDiagnosticsTables() {
        DiagnosticsDatabaseManager dbManager = DiagnosticsDatabaseManager.getInstance();
        for (String tableName : tableNames) {
            // With no where clause, each delete targets every row of its table.
            dbManager.delete(tableName, null, null);
        }
    }
}
