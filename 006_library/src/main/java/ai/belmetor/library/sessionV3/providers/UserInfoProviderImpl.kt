package ai.belmetor.library.sessionV3.providers

import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.library.model.UserAttributes
import ai.belmetor.library.user.UserInfoProvider as StoredUserInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * The session's user: its uuid, name and email, and its attributes as kept in the user_attributes
 * table. This build keeps no user events, so their list is empty.
 */
internal class UserInfoProviderImpl : UserInfoProvider {
    override fun getUuid(): String = StoredUserInfo.getUserUUID()

    override fun isUserIdentified(): Boolean = StoredUserInfo.getUserEmail() != null || StoredUserInfo.getUserName() != null

    override fun getUserEmail(): String? = StoredUserInfo.getUserEmail()

    override fun getUserName(): String? = StoredUserInfo.getUserName()

    override fun getUserAttributesList(): List<Any?> = emptyList()

    override fun getUserAttributes(): UserAttributes = UserAttributes().apply {
        val json = JSONObject()
        IBGDbManager.getInstance().query("user_attributes", arrayOf("key", "value"), null, null, null, null, "id", null)
            ?.use { cursor -> while (cursor.moveToNext()) json.put(cursor.getString(0), cursor.getString(1)) }
        fromJson(json.toString())
    }

    /** The attributes as a JSON object, key to value. */
    override fun getAttributeValue(attribute: UserAttributes): String = JSONObject(attribute.getMap()).toString()

    /** The user events as a JSON array. */
    override fun getAttributeNames(attributeList: List<Any?>): String = JSONArray(attributeList).toString()

    override fun getUserAttributesCount(): Int = getUserAttributes().getMap().size
}
