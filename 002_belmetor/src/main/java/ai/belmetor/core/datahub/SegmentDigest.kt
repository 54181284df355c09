package ai.belmetor.core.datahub

import java.security.MessageDigest
import java.util.Locale

/**
 * [SegmentListener] that folds every written payload through SHA-256; [digestHex] yields the digest
 * truncated to 96 bits (24 lowercase hex chars).
 */
internal class SegmentDigest : SegmentListener {
    /**
     * A single digest accumulates every payload across all segments, because the segment callbacks
     * never reset it.
     */
    private val digest: MessageDigest = MessageDigest.getInstance("SHA-256")

    override fun startSegment(id: SegmentId, contentLength: Long) {}

    override fun writePayload(buffer: ByteArray, offset: Int, length: Int) {
        digest.update(buffer, offset, length)
    }

    override fun endSegment() {}

    override fun reportAnomaly(anomaly: Anomaly) {}

    /** 96-bit truncated lowercase hex digest of the payload written so far. */
    fun digestHex(): String {
        // digest() finishes the hash and resets the MessageDigest, so a later call covers only
        // data written after this one.
        val bytes = digest.digest()
        val hex = buildString(24) {
            // 12 bytes at two hex chars each give 24 chars, which is 96 bits.
            for (i in 0 until 12) {
                // The mask keeps negative bytes from sign-extending, so 0xF0 prints as "f0".
                val byte = bytes[i].toInt() and 0xFF
                // Locale.ROOT keeps the hex output independent of the device locale.
                append(String.format(Locale.ROOT, "%02x", byte))
            }
        }
        return hex
    }
}
