package ai.belmetor.library.encryption

import ai.belmetor.library.Belmetor
import android.content.Context
import android.util.Base64
import java.security.Key
import javax.crypto.KeyGenerator
import javax.crypto.spec.SecretKeySpec

/**
 * The AES key used where the Android key store gives none: a random key made once for this install
 * and kept in the app's private preferences. Null while the SDK has no application context.
 */
object StaticKeyProvider {
    private const val FALLBACK_KEY = "fallback_aes_key"

    @JvmStatic
    @Synchronized
    fun getKey(): Key? {
        val prefs = Belmetor.getApplicationContext()?.getSharedPreferences(KeyStoreKeyProviderApi18.PREFS_NAME, Context.MODE_PRIVATE) ?: return null
        prefs.getString(FALLBACK_KEY, null)?.let { return SecretKeySpec(Base64.decode(it, Base64.NO_WRAP), "AES") }
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        prefs.edit().putString(FALLBACK_KEY, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).commit()
        return key
    }
}
