package ai.belmetor.library.internal.storage.cache.db.userAttribute

import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.library.internal.storage.cache.dbv2.IBGWhereArg

/** The cached user attributes (table user_attributes of the main database). */
object UserAttributeCacheManager {
    /** Deletes the attributes of [type] (1 = synced from the backend). */
    @JvmStatic
    fun deleteAll(type: Int) {
        IBGDbManager.getInstance().delete(UserAttributesDbHelper.TABLE, "type = ?", listOf(IBGWhereArg(type.toString(), false)))
    }
}
