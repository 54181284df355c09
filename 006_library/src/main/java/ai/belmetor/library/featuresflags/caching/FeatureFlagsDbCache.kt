package ai.belmetor.library.featuresflags.caching

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.featuresflags.di.FeaturesFlagServiceLocator
import ai.belmetor.library.featuresflags.model.BelmetorFeatureFlag
import ai.belmetor.library.internal.storage.cache.dbv2.IBGCursor
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.library.internal.storage.cache.dbv2.IBGWhereArg
import ai.belmetor.library.util.extenstions.runOrLogAndReport

import android.database.Cursor

import kotlin.math.roundToInt

/**
 * Class responsible for managing the caching of feature flags to the DB.
 *
 * This class implements the [FeatureFlagsCache] interface and provides methods to store, retrieve,
 * and manage feature flags in the features_flags table.
 *
 * @property dbManager The database manager to handle database operations.
 */
internal class FeatureFlagsDbCache(private val dbManager: IBGDbManager?) : FeatureFlagsCache {

    /**
     * Deletes from the DB every cached row whose key also appears in newFeatureFlags, so the
     * insert that follows adds the key again instead of keeping a second, stale row.
     */
    private fun deleteCachedDuplicates(
        cachedFeatureFlags: List<BelmetorFeatureFlag>,
        newFeatureFlags: List<BelmetorFeatureFlag>,
    ) {
        // With nothing cached there is nothing to match, so no delete statements are issued.
        if (cachedFeatureFlags.isEmpty()) return

        // Only keys already present in cachedFeatureFlags are kept. Each new flag is compared
        // against the whole cached list.
        val normalizedNewFeatureFlags =
            newFeatureFlags
                .toSet()
                .filter { cachedFeatureFlags.any { cachedFlag -> cachedFlag.key == it.key } }
                .map { it.key }

        // Despite its name, insertFlagList deletes rows by key.
        if (normalizedNewFeatureFlags.isNotEmpty()) insertFlagList(normalizedNewFeatureFlags)
    }

    /**
     * One "(?, ?)" group per flag in a single statement, e.g. 3 flags give "Values (?, ?), (?, ?),
     * (?, ?)".
     */
    private fun buildInsertQuery(featuresFlag: Array<out BelmetorFeatureFlag>) =
        """
        INSERT INTO features_flags
        (features_flags_key,features_flags_value)
        Values ${featuresFlag.joinToString(", ") { "(?, ?)" }}
        """.trimIndent()

    /**
     * Flattened in placeholder order, e.g. [a=1, b=2] gives ["a", "1", "b", "2"].
     */
    private fun toSqlArgs(featuresFlags: Array<out BelmetorFeatureFlag>) =
        featuresFlags
            .flatMap { listOf(it.key, it.value) }
            .toTypedArray()

    /**
     * Inserts the given feature flags into the DB.
     *
     * If the flag exists in the cache, It will be deleted, and the new value will be stored at the
     * top of the table.
     *
     * @param belmetorFeatureFlags The feature flags to be inserted.
     */
    override fun insertFlags(vararg belmetorFeatureFlags: BelmetorFeatureFlag) {
        if (dbManager == null) return

        runCatching {
            // Only the rows this query returns, at most storeLimit of them, are checked for
            // duplicates.
            val cachedFeatureFlags = getFlagsForPercentage(1.0f)
            // The delete must run before the insert so an updated flag ends up as a newer row
            // rather than a duplicate key.
            deleteCachedDuplicates(
                newFeatureFlags = belmetorFeatureFlags.toList(),
                cachedFeatureFlags = cachedFeatureFlags,
            )
            // Any failure above is logged and reported, never thrown to the caller.
            dbManager?.execSQL(buildInsertQuery(belmetorFeatureFlags), toSqlArgs(belmetorFeatureFlags))
        }.runOrLogAndReport("Inserting features flags to DataBase failed. ", tag = "BELMETOR-Core")
    }

    /**
     * Deletes the feature flags with the given keys from the DB.
     *
     * @param featureFlagKeys The list of feature flag keys to be deleted.
     */
    override fun insertFlagList(featureFlagKeys: List<String>) {
        val sqlClause = "features_flags_key = ?"
        // One delete statement runs per distinct key. This is a no-op when dbManager is null.
        featureFlagKeys.toSet().forEach { key ->
            val arg = listOf(IBGWhereArg(key, false))
            dbManager?.delete(
                "features_flags",
                sqlClause,
                arg,
            )
        }
    }

    /**
     * Returns list of feature flags, limited to the given percentage of the store limit.
     *
     * A percentage of 1.0f returns up to the full store limit.
     */
    override fun getFlagsForPercentage(percentage: Float): List<BelmetorFeatureFlag> {
        val flagsList = mutableListOf<BelmetorFeatureFlag>()
        // Rounds half up, e.g. storeLimit 5 with 0.5 gives 2.5, then 3; storeLimit 200 with 0.25
        // gives 50.
        val limit = (FeaturesFlagServiceLocator.getFeaturesFlagsConfigsProvider().storeLimit * percentage).roundToInt()

        var cursor: IBGCursor? = null
        try {
            // No filter or ordering is given, so row order is whatever the DB returns. A null
            // dbManager yields an empty list.
            cursor =
                dbManager?.query(
                    "features_flags",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    limit.toString(),
                )

            if (cursor?.moveToFirst() == true) {
                do {
                    val key = cursor.getString(cursor.getColumnIndexOrThrow("features_flags_key"))
                    val value = cursor.getString(cursor.getColumnIndexOrThrow("features_flags_value"))
                    flagsList.add(BelmetorFeatureFlag(key, value))
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            // Errors are not rethrown; rows read before the failure are still returned.
            IBGDiagnostics.reportNonFatalAndLog(
                e,
                "Error while getting Features flags from DB:  " + e.message,
                "BELMETOR-Core",
            )
        } finally {
            (cursor as? Cursor)?.close()
        }
        return flagsList
    }

    /**
     * Delete all items in the features_flags table.
     */
    override fun deleteAll() {
        dbManager?.delete("features_flags", null, null)
    }

    /**
     * Trims the features flags to the provided limit by removing older flags.
     *
     * @return the number of deleted rows.
     */
    override fun trimToLimit(limit: Int): Int {
        // With LIMIT -1, SQLite applies no upper bound, so this matches every row after the newest
        // `limit` by features_flags_id. For example, 250 rows with limit 200 deletes the 50 lowest
        // ids.
        val query = """
            features_flags_id IN (SELECT features_flags_id 
            FROM features_flags
            ORDER BY features_flags_id DESC LIMIT ? OFFSET ?)
        """.trimIndent()
        // Order matters: the first ? is LIMIT, the second is OFFSET.
        val whereArgs = mutableListOf(IBGWhereArg("-1", true), IBGWhereArg(limit.toString(), true))

        var deletedCount = 0
        runCatching {
            deletedCount = dbManager?.delete("features_flags", query, whereArgs) ?: 0
        }.runOrLogAndReport(
            "Delete features flags from DataBase when reached limit failed",
            tag = "BELMETOR-Core",
        )
        // 0 when dbManager is null or the delete failed.
        return deletedCount
    }
}
