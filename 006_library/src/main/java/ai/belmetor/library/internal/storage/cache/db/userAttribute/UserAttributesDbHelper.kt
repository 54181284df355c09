/*
 * Names the user_attributes table for UserAttributeCacheManager and bulk-writes attribute rows
 * into it.
 */
package ai.belmetor.library.internal.storage.cache.db.userAttribute

import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.library.model.UserAttribute

object UserAttributesDbHelper {
    internal const val TABLE = "user_attributes"

    /** Stores [attributes], one row each. */
    @JvmStatic
    fun insertBulk(attributes: List<UserAttribute>) {
        val db = IBGDbManager.getInstance()
        attributes.forEach {
            // Each row is queued without waiting, so rows may not be readable yet when this
            // returns, and a failing row does not stop the rest.
            db.execSQL(
                "INSERT INTO $TABLE (key, value, uuid, is_anonymous, type) VALUES (?, ?, ?, ?, ?)",
                arrayOf(it.key, it.value, it.uuid, if (it.isAnonymous) 1 else 0, it.type),
            )
        }
    }
}
