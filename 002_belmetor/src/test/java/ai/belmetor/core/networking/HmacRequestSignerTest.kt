/*
 * Checks that HmacRequestSigner.rewrite returns "token:nonce:micros:signature". Here micros is the
 * clock's nanoTime divided by 1000, and the nonce parses as an unsigned long. The signature is a
 * Base64 HMAC-SHA256 of "token:nonce:micros", keyed by the hex-decoded secret. The constructor
 * rejects secrets that are not 64 hex characters.
 */
package ai.belmetor.core.networking

import ai.belmetor.core.platform.Clock
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class HmacRequestSignerTest {
    /**
     * 32 characters repeated twice give 64 hex characters, which is a 32-byte key.
     */
    private val secret = "00112233445566778899aabbccddeeff".repeat(2)
    private val clock = object : Clock {
        // 1,700,000,000,123,456,000 ns divided by 1000 gives the 1700000000123456 micros asserted
        // below.
        override val nanoTime = 1_700_000_000_123_456_000L
        override val monotonicNanos = 0L
    }

    @Test
    fun theAuthorizationValueCarriesAnHmacTheServerCanRecompute() {
        val signer = HmacRequestSigner(secret, "app-token", clock)
        val auth = signer.rewrite("https://api.vendor.example/api/sdk/v4/features")
        val (token, nonce, micros, signature) = auth.split(":")
        assertEquals("app-token", token)
        assertEquals("1700000000123456", micros)
        // toULong throws if the nonce is not an unsigned decimal.
        nonce.toULong()

        val key = secret.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        assertArrayEquals(mac.doFinal("app-token:$nonce:$micros".toByteArray()), Base64.getDecoder().decode(signature))
        // A fresh nonce per request.
        assertNotEquals(nonce, signer.rewrite("https://api.vendor.example/x").split(":")[1])
    }

    @Test
    fun aSecretThatIsNot64HexCharactersIsRefused() {
        // The first secret has 62 characters and the second has a non-hex 'g'; both are refused.
        assertThrows(IllegalArgumentException::class.java) { HmacRequestSigner(secret.dropLast(2), "t", clock) }
        assertThrows(IllegalArgumentException::class.java) { HmacRequestSigner(secret.dropLast(1) + "g", "t", clock) }
    }
}
