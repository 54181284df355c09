/*
 * Holds a snapshot of the user's identity and attribute data, taken once from a UserInfoProvider
 * by Factory.create and later written into a session map under short keys by fillMap. fillMap
 * always writes the uuid, and adds email, name, events and custom attributes only when they are
 * non-null and non-empty.
 */
package ai.belmetor.library.model.v3Session

import ai.belmetor.library.sessionV3.providers.UserInfoProvider

internal data class SessionUserData(
    val uuid: String,
    val userName: String?,
    val userEmail: String?,
    val customAttributes: String?,
    val usersPageEnabled: Boolean,
    val userEvents: String?
) {

    companion object Factory {
        /**
         * Creates a [SessionUserData] from the given [UserInfoProvider]
         */
        fun create(userDataProvider: UserInfoProvider): SessionUserData {
            val uuid = userDataProvider.uuid
            val userName = userDataProvider.userName
            val userEmail = userDataProvider.userEmail
            val usersPageEnabled = userDataProvider.isUserIdentified
            val userEvents = userDataProvider.getAttributeNames(userDataProvider.userAttributesList)
            val customAttributes = userDataProvider.getAttributeValue(userDataProvider.userAttributes)

            return SessionUserData(
                uuid,
                userName,
                userEmail,
                customAttributes,
                usersPageEnabled,
                userEvents
            )
        }
    }

    /**
     * Only the exact literals "[]" and "{}" count as empty, so "[ ]" or JSON with whitespace is
     * still written.
     */
    private fun isEmptyJson(json: String?): Boolean = json == "[]" || json == "{}"

    /**
     * The !! makes a non-null userEvents a precondition; fillMap checks it with ?. before calling,
     * and a null here would throw NullPointerException.
     */
    private fun putUserEvents(map: MutableMap<String, Any?>) = map.put(
        "ue",
        userEvents!!
    )

    private fun putCustomAttributes(map: MutableMap<String, Any?>) {
        map.put(
            "ca",
            customAttributes!!
        )
    }

    /**
     * Fills the given [MutableMap] with the users data.
     *
     * If the user data is empty, it will not be added to the map.
     */
    fun fillMap(map: MutableMap<String, Any?>): MutableMap<String, Any?> {
        map["uu"] = uuid
        // An empty string is skipped just like null, so for example an email of "" adds no "uem"
        // key.
        userEmail?.takeIf { it.isNotEmpty() }?.let {
            map["uem"] = userEmail
        }
        userName?.takeIf { it.isNotEmpty() }?.let {
            map["un"] = userName
        }
        userEvents?.takeIf { !isEmptyJson(it) }?.let {
            putUserEvents(map)
        }
        // A value of "{}" leaves out "ca", while a null value never reaches the !! in
        // putCustomAttributes.
        customAttributes?.takeIf { !isEmptyJson(it) }?.let {
            putCustomAttributes(map)
        }

        return map
    }
}
