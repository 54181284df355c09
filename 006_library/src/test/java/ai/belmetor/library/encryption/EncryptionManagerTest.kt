package ai.belmetor.library.encryption

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptionManagerTest {
    @Test
    fun textsRoundTripUnderFreshIvsAndOtherTextsAreRejected() {
        val text = "tökén ✓ 42"
        val first = EncryptionManager.encrypt(text)!!
        val second = EncryptionManager.encrypt(text)!!
        assertNotEquals(first, second)
        assertEquals(listOf(text, text, ""), listOf(first, second, EncryptionManager.encrypt("")).map(EncryptionManager::decrypt))

        val tampered = Base64.decode(first, Base64.NO_WRAP).also { it[it.size - 1] = (it.last() + 1).toByte() }
        listOf(null, "plain text", "c2hvcnQ=", Base64.encodeToString(tampered, Base64.NO_WRAP)).forEach {
            assertNull(it, EncryptionManager.decrypt(it))
        }
        assertNull(EncryptionManager.encrypt(null))
    }
}
