package ai.belmetor.library.encryption

import java.security.Key
import java.security.MessageDigest
import javax.crypto.spec.SecretKeySpec

/** The AES key used where the Android key store gives none; the same on every device. */
object StaticKeyProvider {
    private val staticKey: Key by lazy {
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("ai.belmetor.library".toByteArray()), "AES")
    }

    @JvmStatic
    fun getKey(): Key = staticKey
}
