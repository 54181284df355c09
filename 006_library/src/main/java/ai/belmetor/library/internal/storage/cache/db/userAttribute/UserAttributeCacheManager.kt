package ai.belmetor.library.internal.storage.cache.db.userAttribute

import ai.belmetor.library.internal.storage.cache.dbv2.IBGContentValues
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.library.internal.storage.cache.dbv2.IBGWhereArg
import ai.belmetor.library.user.UserInfoProvider

/** The cached user attributes (table user_attributes of the main database). */
object UserAttributeCacheManager {
    /** Deletes the attributes of [type] (1 = synced from the backend). */
    @JvmStatic
    fun deleteAll(type: Int) {
        IBGDbManager.getInstance().delete(UserAttributesDbHelper.TABLE, "type = ?", listOf(IBGWhereArg(type.toString(), false)))
    }

    /** The type of the attribute [key] (1 = synced from the backend, 0 = set in the app); -1 when it is not cached. */
    @JvmStatic
    fun getType(key: String): Int = query(key, "type")?.toInt() ?: -1

    /** The value of the attribute [key]; null when it is not cached. */
    @JvmStatic
    fun retrieve(key: String): String? = query(key, "value")

    /** Sets the attribute [key] of the current user to [value] (type 0), replacing its cached value. */
    @JvmStatic
    fun insert(key: String, value: String) {
        val db = IBGDbManager.getInstance()
        val anonymous = UserInfoProvider.getUserEmail() == null && UserInfoProvider.getUserName() == null
        val values = IBGContentValues().apply {
            put("key", key, false)
            put("value", value, false)
            put("uuid", UserInfoProvider.getUserUUID(), false)
            put("is_anonymous", if (anonymous) 1 else 0, false)
            put("type", 0, false)
        }
        synchronized(this) {
            if (db.update(UserAttributesDbHelper.TABLE, values, "key = ?", keyArg(key)) == 0) {
                db.insert(UserAttributesDbHelper.TABLE, null, values)
            }
        }
    }

    @JvmStatic
    fun delete(key: String) {
        IBGDbManager.getInstance().delete(UserAttributesDbHelper.TABLE, "key = ?", keyArg(key))
    }

    private fun keyArg(key: String) = listOf(IBGWhereArg(key, false))

    private fun query(key: String, column: String): String? =
        IBGDbManager.getInstance().query(UserAttributesDbHelper.TABLE, arrayOf(column), "key = ?", keyArg(key), null, null, null, "1")
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
}
