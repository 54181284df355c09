package ai.belmetor.library.user

import ai.belmetor.library.internal.sharedpreferences.corePref

/** The identified user's name and email, as kept in the core preferences; null while none is identified. */
object UserInfoProvider {
    private val storedUserName: String by corePref("ib_user_name", "")
    private val storedUserEmail: String by corePref("ib_user_email", "")

    @JvmStatic
    fun getUserName(): String? = storedUserName.ifEmpty { null }

    @JvmStatic
    fun getUserEmail(): String? = storedUserEmail.ifEmpty { null }
}
