/*
 * Holds a session user's identity and JSON-encoded events and attributes; create builds it from a
 * SessionUserDataProvider, and fillMap copies it into a caller's string map, always writing the
 * uuid and skipping empty values.
 */
package ai.belmetor.library.model.v3Session

import ai.belmetor.library.sessionV3.providers.SessionUserDataProvider

data class SessionUserData(
    val uuid: String,
    val userName: String?,
    val userEmail: String?,
    val customAttributes: String?,
    val usersPageEnabled: Boolean,
    val userEvents: String?,
) {
    /**
     * Matches only these exact literals, so a spaced "[ ]" or the string "null" still counts as
     * content.
     */
    private fun isEmptyJson(json: String): Boolean {
        return json == "[]" || json == "{}"
    }

    private fun MutableMap<String, String>.putCustomAttributes() {
        put("ca", customAttributes!!)
    }

    private fun MutableMap<String, String>.putUserEvents() = put("ue", userEvents!!)

    fun fillMap(map: MutableMap<String, String>): MutableMap<String, String> {
        map["uu"] = this.uuid
        if (!this.userEmail.isNullOrEmpty()) {
            map["uem"] = this.userEmail
        }
        if (!this.userName.isNullOrEmpty()) {
            map["un"] = this.userName
        }
        // These null checks keep the !! in putUserEvents and putCustomAttributes from throwing;
        // for example, userEvents of "[]" adds no ue key.
        if (this.userEvents != null && !isEmptyJson(userEvents)) {
            map.putUserEvents()
        }
        if (this.customAttributes != null && !isEmptyJson(customAttributes)) {
            map.putCustomAttributes()
        }
        return map
    }

    companion object {
        fun create(userDataProvider: SessionUserDataProvider): SessionUserData {
            return SessionUserData(
                uuid = userDataProvider.uuid,
                userName = userDataProvider.userName,
                userEmail = userDataProvider.userEmail,
                usersPageEnabled = userDataProvider.usersPageEnabled,
                userEvents = userDataProvider.toJson(userDataProvider.userEventsMap),
                customAttributes = userDataProvider.toJson(userDataProvider.customAttributesMap),
            )
        }
    }
}
