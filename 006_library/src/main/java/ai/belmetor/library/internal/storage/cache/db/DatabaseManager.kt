package ai.belmetor.library.internal.storage.cache.db

import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.library.internal.storage.cache.dbv2.IBGWhereArg
import android.content.Context

/** The legacy API of the SDK's main database, the one [IBGDbManager] works on. */
class DatabaseManager private constructor() {

    fun deleteDatabase(context: Context): Boolean = IBGDbManager.getInstance().deleteDatabase(context)

    companion object {
        private val instance = DatabaseManager()

        @JvmStatic
        fun getInstance(): DatabaseManager = instance

        /** Deletes the rows of every table of the main database. */
        @JvmStatic
        fun clearAll() {
            val dbManager = IBGDbManager.getInstance()
            val tables = dbManager.query(
                "sqlite_master", arrayOf("name"), "type = ? AND name NOT LIKE ? AND name != ?",
                listOf("table", "sqlite_%", "android_metadata").map { IBGWhereArg(it, false) },
                null, null, null, null,
            )?.use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }
            tables?.forEach { dbManager.delete(it, null, null) }
        }
    }
}
