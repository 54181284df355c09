package ai.belmetor.library.internal.storage

import ai.belmetor.library.encryption.EncryptionKeyHolder
import ai.belmetor.library.util.BelmetorSDKLogger
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts and decrypts report files in place with the SDK's key (AES/GCM). An encrypted file is
 * [MARKER], the IV, then the cipher text; other files count as plain.
 */
object Encryptor {
    private val MARKER = "BLMENC1\n".toByteArray(Charsets.US_ASCII)
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_SIZE = 12
    private const val TAG_BITS = 128

    /** False when the file is missing or the encryption fails; an encrypted file is left as it is. */
    @JvmStatic
    fun encryptFile(path: String): Boolean = transform(path, "encrypt") { bytes ->
        if (bytes.isEncrypted()) return@transform null
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, EncryptionKeyHolder.getKey())
        MARKER + cipher.iv + cipher.doFinal(bytes)
    }

    /** False when the file is missing or the decryption fails; a plain file is left as it is. */
    @JvmStatic
    fun decryptFile(path: String): Boolean = transform(path, "decrypt") { bytes ->
        if (!bytes.isEncrypted()) return@transform null
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val iv = GCMParameterSpec(TAG_BITS, bytes, MARKER.size, IV_SIZE)
        cipher.init(Cipher.DECRYPT_MODE, EncryptionKeyHolder.getKey(), iv)
        cipher.doFinal(bytes, MARKER.size + IV_SIZE, bytes.size - MARKER.size - IV_SIZE)
    }

    private fun ByteArray.isEncrypted() = size >= MARKER.size && MARKER.indices.all { this[it] == MARKER[it] }

    // [transformation] returns the new content, or null to leave the file unchanged.
    private fun transform(path: String, operation: String, transformation: (ByteArray) -> ByteArray?): Boolean = try {
        val file = File(path)
        if (file.isFile) {
            transformation(file.readBytes())?.let { file.writeBytes(it) }
            true
        } else {
            false
        }
    } catch (e: Exception) {
        BelmetorSDKLogger.e("BELMETOR-Core", "Couldn't $operation file $path", e)
        false
    }
}
