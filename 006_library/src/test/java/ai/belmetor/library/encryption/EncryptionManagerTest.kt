/*
 * Builds the SDK and checks text encryption through the manager. Encrypting the same text twice
 * gives two different ciphertexts that both decrypt back, and empty text round-trips. Null input,
 * text that is not Base64, input that is too short and altered input all decrypt to null.
 */
package ai.belmetor.library.encryption

import ai.belmetor.library.Belmetor
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The key store gives no key under Robolectric, so the texts go through the install's fallback key.
@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class EncryptionManagerTest {
    @Test
    fun textsRoundTripUnderFreshIvsAndOtherTextsAreRejected() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        // The non-ASCII characters check that the text survives its conversion to bytes and back.
        val text = "tökén ✓ 42"
        val first = EncryptionManager.encrypt(text)!!
        val second = EncryptionManager.encrypt(text)!!
        assertNotEquals(first, second)
        assertEquals(listOf(text, text, ""), listOf(first, second, EncryptionManager.encrypt("")).map(EncryptionManager::decrypt))

        // Raises the last decoded byte by one. Decrypt must then return null rather than any text.
        val tampered = Base64.decode(first, Base64.NO_WRAP).also { it[it.size - 1] = (it.last() + 1).toByte() }
        // Each input doubles as the assertion message, so a failure names the case.
        listOf(null, "plain text", "c2hvcnQ=", Base64.encodeToString(tampered, Base64.NO_WRAP)).forEach {
            assertNull(it, EncryptionManager.decrypt(it))
        }
        assertNull(EncryptionManager.encrypt(null))
    }
}
