package ai.belmetor.core.transport.cache

import ai.belmetor.core.transport.model.EnvelopeType
import ai.belmetor.core.transport.model.Fence
import ai.belmetor.core.transport.model.FenceId
import ai.belmetor.core.transport.model.Priority
import ai.belmetor.core.transport.model.internal.EnvelopeId
import ai.belmetor.core.transport.model.internal.EnvelopeMetadata
import ai.belmetor.core.transport.model.internal.EnvelopeStatus
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * Version-7 envelope scheduling prefix, serialized as 43 bytes:
 *
 * ```
 * version + flags + priority id + envelopeType id + status id + failureRetryCount
 * + retryAfter + dependencyFlags + fenceId + limitingRetryCount
 * byte(1) byte(1)    byte(1)      int(4)        int(4)      int(4)    long(8)
 *           int(4)         byte[12]    int(4)
 * ```
 *
 *  - `version` (1 byte): envelope prefix version (current value = 7)
 *  - `flags` (1 byte): metadata flag bits:
 *    - Bit 1: Whether a fence is the master fence.
 *    - Bit 2: Whether a fence id exists (governs the nullability of [fenceId]).
 *  - `priority` (1 byte): the [Priority] id
 *  - `envelopeType` (4 bytes): the [EnvelopeType] id
 *  - `status` (4 bytes): the [EnvelopeStatus] id
 *  - `failureRetryCount` (4 bytes): number of failed-delivery retry attempts
 *  - `retryAfter` (8 bytes): retry-after timestamp, or 0 when none is set
 *  - `dependencyFlags` (4 bytes): dependency requirement bits
 *  - `fenceId` (12 bytes): the fence id as raw bytes of its 24-character lowercase hex form,
 *    zero-filled when absent
 *  - `limitingRetryCount` (4 bytes): number of limiting attempts
 *
 * A prefix with another version, or whose priority, type or status id cannot be decoded, is
 * rejected with an [IOException].
 */
internal data class FileEnvelopeMetadata internal constructor(
    val version: Int,
    val flags: Int,
    val priority: Priority,
    val type: EnvelopeType,
    val status: EnvelopeStatus,
    val failureRetryCount: Int,
    val retryAfter: Long, // 0 means no retry-after is set
    val dependencyFlags: Int,
    val fenceId: FenceId?,
    val limitingRetryCount: Int
) {
    // Bit 1: master fence
    val isFlagSet: Boolean
        get() = (flags and 2) != 0

    /**
     * Returns a copy of this prefix with the scheduling fields replaced by [metadata]'s values
     * (priority, type, status, failureRetryCount, retryAfter, dependencyFlags,
     * limitingRetryCount). Version, flag bits, and fence identity are preserved.
     */
    fun copyWithMetadata(metadata: EnvelopeMetadata): FileEnvelopeMetadata = copy(
        priority = metadata.priority,
        type = metadata.type,
        status = metadata.status,
        failureRetryCount = metadata.failureRetryCount,
        retryAfter = metadata.retryAfter ?: 0L,
        dependencyFlags = metadata.dependencyFlags,
        limitingRetryCount = metadata.limitingRetryCount
    )

    /**
     * Builds an [EnvelopeMetadata] from the prefix fields and [id]; the fence's master flag comes
     * from [isFlagSet].
     */
    internal fun toMetadata(id: EnvelopeId): EnvelopeMetadata = EnvelopeMetadata(
        status = status,
        failureRetryCount = failureRetryCount,
        limitingRetryCount = limitingRetryCount,
        retryAfter = if (retryAfter == 0L) null else retryAfter,
        id = id,
        type = type,
        dependencyFlags = dependencyFlags,
        priority = priority,
        fence = fenceId?.let { Fence(it, isFlagSet) }
    )

    /**
     * Serialize the full v7 envelope scheduling prefix. Version, flags, identity ids, counts,
     * retry-after, dependency flags, fence identity, and limiting retry count are all written.
     */
    fun toBytes(): ByteArray {
        // 43 = 1 + 1 + 1 + 4 + 4 + 4 + 8 + 4 + 12 + 4. Both this and readFrom use ByteBuffer's
        // default big-endian order, so the layouts match.
        val buf = ByteBuffer.allocate(43)
        buf.put(version.toByte())
        buf.put(flags.toByte())
        // Only the low 8 bits are written. readFrom masks with 0xFF, so priority ids 0..255
        // round-trip.
        buf.put(priority.id.toByte())
        buf.putInt(type.id)
        buf.putInt(status.id)
        buf.putInt(failureRetryCount)
        buf.putLong(retryAfter)
        buf.putInt(dependencyFlags)
        // This always writes exactly 12 bytes, zero-filled when there is no fence, which keeps
        // limitingRetryCount at offset 39.
        buf.put(hexToBytes(fenceId?.value))
        buf.putInt(limitingRetryCount)
        return buf.array()
    }

    internal companion object codec {

        /**
         * Used with matches(), so the whole string must be 24 lowercase hex characters. Uppercase
         * or wrong-length ids are rejected.
         */
        private val hexIdRegex = Regex("[0-9a-f]{24}")
        private val hexDigits = "0123456789abcdef".toCharArray()

        /**
         * Read the v7 prefix from [raf]. Consumes exactly 43 bytes starting at the current file
         * pointer. An unsupported version or an undecodable scheduling field is reported as an
         * [IOException].
         */
        fun readFrom(raf: RandomAccessFile): FileEnvelopeMetadata {
            // readFully throws EOFException, an IOException, if fewer than 43 bytes remain.
            val buf = ByteArray(43).let {
                raf.readFully(it)
                ByteBuffer.wrap(it)
            }
            // Bytes are signed in Kotlin. Masking turns 0xF9 into 249 instead of -7.
            val version = buf.get().toInt() and 0xFF
            if (version != 7) {
                throw IOException("Unsupported prefix version $version (expected 7)")
            }
            val flags = buf.get().toInt() and 0xFF
            // Any IllegalArgumentException raised while decoding fields is rethrown below as
            // IOException, so a corrupt prefix always surfaces as one exception type.
            return try {
                val priorityId = buf.get().toInt() and 0xFF
                val typeId = buf.getInt()
                val statusId = buf.getInt()
                val failureRetryCount = buf.getInt()
                val retryAfter = buf.getLong()
                val dependencyFlags = buf.getInt()
                // The fence bytes are always consumed, even when the id is absent, so the
                // following int is read from the right offset.
                val fenceIdBytes = ByteArray(12).also { buf.get(it) }
                FileEnvelopeMetadata(
                    version = version,
                    flags = flags,
                    priority = Priority.fromId(priorityId),
                    type = EnvelopeType.fromId(typeId),
                    status = EnvelopeStatus.fromId(statusId),
                    failureRetryCount = failureRetryCount,
                    retryAfter = retryAfter,
                    dependencyFlags = dependencyFlags,
                    // Bit 2: fence id present
                    fenceId = if ((flags and 4) != 0) {
                        FenceId.parse(bytesToHex(fenceIdBytes))
                    } else {
                        // With bit 2 clear, the 12 fence bytes are ignored even if nonzero.
                        null
                    },
                    limitingRetryCount = buf.getInt()
                )
            } catch (e: IllegalArgumentException) {
                throw IOException("Corrupt envelope prefix (unreadable scheduling field)", e)
            }
        }

        /**
         * Build a v7 prefix from [metadata]; the flag bits are derived from its fence.
         */
        fun fromMetadata(metadata: EnvelopeMetadata) = FileEnvelopeMetadata(
            version = 7,
            flags = (if (metadata.fence != null) 4 else 0) or
                (if (metadata.fence?.isMaster == true) 2 else 0),
            priority = metadata.priority,
            type = metadata.type,
            status = metadata.status,
            failureRetryCount = metadata.failureRetryCount,
            retryAfter = metadata.retryAfter ?: 0L,
            dependencyFlags = metadata.dependencyFlags,
            fenceId = metadata.fence?.id,
            limitingRetryCount = metadata.limitingRetryCount
        )

        fun hexToBytes(hex: String?): ByteArray {
            val bytes = ByteArray(12)
            // Null or non-matching input yields 12 zero bytes rather than throwing.
            if (hex == null || !hexIdRegex.matches(hex)) return bytes
            for (i in bytes.indices) {
                // Each pair of characters becomes one byte. For example, "0a" becomes 10 and "ff"
                // becomes -1 as a Byte.
                bytes[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
            }
            return bytes
        }

        fun bytesToHex(bytes: ByteArray): String {
            val sb = StringBuilder(24)
            for (b in bytes) {
                // The mask keeps the nibble indexes in 0..15. Byte -1 becomes 255, giving "ff".
                val value = b.toInt() and 0xFF
                sb.append(hexDigits[value ushr 4]).append(hexDigits[value and 0x0F])
            }
            // This always returns 24 lowercase characters for 12 bytes, the same form hexToBytes
            // accepts.
            return sb.toString()
        }
    }
}
