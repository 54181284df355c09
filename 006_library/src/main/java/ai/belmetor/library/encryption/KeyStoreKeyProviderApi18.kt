package ai.belmetor.library.encryption

import ai.belmetor.library.Belmetor
import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import java.math.BigInteger
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.security.auth.x500.X500Principal

/**
 * The SDK's AES key on API 18-22, where the Android key store holds no AES keys: a generated AES
 * key, kept wrapped by an RSA key pair of the key store. Null when the key store can't give it.
 */
object KeyStoreKeyProviderApi18 {
    private const val KEY_STORE = "AndroidKeyStore"
    private const val ALIAS = "belmetor_rsa_key"
    private const val RSA = "RSA/ECB/PKCS1Padding"
    /** The private preferences file that also keeps [StaticKeyProvider]'s key. */
    internal const val PREFS_NAME = "belmetor_keys"
    private const val WRAPPED_KEY = "wrapped_aes_key"

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getKey(): Key? = runCatching {
        val context = Belmetor.getApplicationContext() ?: return null
        val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }
        if (!keyStore.containsAlias(ALIAS)) {
            val start = Calendar.getInstance()
            val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
            KeyPairGenerator.getInstance("RSA", KEY_STORE).apply {
                initialize(
                    KeyPairGeneratorSpec.Builder(context).setAlias(ALIAS).setSubject(X500Principal("CN=$ALIAS"))
                        .setSerialNumber(BigInteger.ONE).setStartDate(start.time).setEndDate(end.time).build(),
                )
            }.generateKeyPair()
        }
        val entry = keyStore.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val wrapped = prefs.getString(WRAPPED_KEY, null)
        if (wrapped != null) {
            Cipher.getInstance(RSA).apply { init(Cipher.UNWRAP_MODE, entry.privateKey) }
                .unwrap(Base64.decode(wrapped, Base64.NO_WRAP), "AES", Cipher.SECRET_KEY)
        } else {
            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            val cipher = Cipher.getInstance(RSA).apply { init(Cipher.WRAP_MODE, entry.certificate.publicKey) }
            prefs.edit().putString(WRAPPED_KEY, Base64.encodeToString(cipher.wrap(key), Base64.NO_WRAP)).commit()
            key
        }
    }.getOrNull()
}
