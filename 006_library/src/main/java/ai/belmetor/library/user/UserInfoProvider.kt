package ai.belmetor.library.user

import ai.belmetor.library.internal.sharedpreferences.corePref
import java.util.UUID

/**
 * The identified user's name and email, as kept in the core preferences; null while none is identified.
 * The user's uuid is made once, at its first use, and kept.
 */
object UserInfoProvider {
    private val storedUserName: String by corePref("ib_user_name", "")
    private val storedUserEmail: String by corePref("ib_user_email", "")
    private var storedUserUuid: String by corePref("ib_user_uuid", "")

    @JvmStatic
    fun getUserName(): String? = storedUserName.ifEmpty { null }

    @JvmStatic
    fun getUserEmail(): String? = storedUserEmail.ifEmpty { null }

    @JvmStatic
    @Synchronized
    fun getUserUUID(): String = storedUserUuid.ifEmpty { UUID.randomUUID().toString().also { storedUserUuid = it } }
}
