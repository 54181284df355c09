package ai.belmetor.core.networking

import ai.belmetor.core.platform.Clock
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64

/**
 * Signs requests with `HMAC-SHA256(secret, "$appToken:$nonce:$microtime")`.
 *
 * Returns `$appToken:$nonce:$microtime:$signature`, where the signature is
 * the Base64-encoded HMAC.
 *
 * The `secret` contract: 32-byte raw HMAC-SHA256 key supplied as 64 hex
 * characters.
 *
 * @param secret 64-char hex string (32 bytes raw), HMAC key.
 * @param appToken App identity included in the signing string.
 * @param clock Source of the `$microtime` in the HMAC signing string.
 * @param nonceSource [SecureRandom] used to generate a fresh `$nonce`.
 */
@OptIn(InternalCoreApi::class)
class HmacRequestSigner(
    secret: String,
    private val appToken: String,
    private val clock: Clock,
    private val nonceSource: SecureRandom = SecureRandom(),
) : UrlRewriter {
    private val signingKey: SecretKeySpec
    init {
        // Decoding happens once at construction, so a bad secret throws IllegalArgumentException
        // here rather than on the first request.
        val bytes = secret.decodeHex()
        // 64 hex characters give 32 bytes; 62 characters give 31 and fail.
        require(bytes.size == 32) { "public-key must be exactly 32 bytes (got ${bytes.size})" }
        signingKey = SecretKeySpec(bytes, "HmacSHA256")
    }


    override fun rewrite(resolvedUrl: String): String {
        // Random per-request 64-bit nonce, rendered as an unsigned decimal.
        val nonce = nonceSource.nextLong().toULong().toString()
        val microTime = clock.microTime
        val message = "$appToken:$nonce:$microTime"

        // A fresh Mac per call means concurrent rewrite calls share no Mac state.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(signingKey)
        val signed = mac.doFinal(message.toByteArray(Charsets.UTF_8))
        val signature = Base64.encode(signed)

        // Signed fields appear in signing order with the signature appended last.
        return "$appToken:$nonce:$microTime:$signature"
    }

    /**
     * Hex decoder. Requires exactly two hex chars per byte and
     * throws [IllegalArgumentException] on malformed input.
     */
    private companion object {
        private fun String.decodeHex(): ByteArray {
            require(length % 2 == 0) { "public-key must be valid 32-byte hex (odd length)" }
            val out = ByteArray(length / 2)
            for (i in out.indices) {
                val hi = this[i * 2].digitToIntOrNull(16) ?: invalidHex()
                val lo = this[i * 2 + 1].digitToIntOrNull(16) ?: invalidHex()
                // High nibble first, so "a1" gives 0xA1. toByte turns values above 127 into
                // negative bytes, which keeps the same bits.
                out[i] = ((hi shl 4) or lo).toByte()
            }
            return out
        }

        private fun invalidHex(): Nothing = throw IllegalArgumentException("public-key must be valid 32-byte hex")
    }
}
