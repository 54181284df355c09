package ai.belmetor.library.encryption

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/** Encrypts strings with the key of [EncryptionKeyHolder] (AES/GCM): Base64 of the IV followed by the cipher text. */
object EncryptionManager {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_SIZE = 12
    private const val TAG_BITS = 128

    /** Null when [plainText] is null or can't be encrypted. */
    @JvmStatic
    fun encrypt(plainText: String?): String? = plainText?.let {
        runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, EncryptionKeyHolder.getKey())
            Base64.encodeToString(cipher.iv + cipher.doFinal(it.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        }.getOrNull()
    }

    /** Null when [cipherText] is null or is not a text this manager encrypted. */
    @JvmStatic
    fun decrypt(cipherText: String?): String? = cipherText?.let {
        runCatching {
            val bytes = Base64.decode(it, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, EncryptionKeyHolder.getKey(), GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
            String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
        }.getOrNull()
    }
}
