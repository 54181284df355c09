package ai.belmetor.core.transport.cache

import ai.belmetor.core.transport.model.EnvelopeContext
import ai.belmetor.core.transport.model.internal.EnvelopeTail
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Appends and reads TLV trailers into an .envelope file.
 */
internal object EnvelopeSerializer {

    /**
     * The trailer is always 7 bytes: these 2 magic bytes, 1 version byte, then a 4-byte big-endian
     * tail length. readTrailer seeks back exactly 7 bytes from the end, so this layout must not
     * change.
     */
    private val MAGIC = byteArrayOf('I'.code.toByte(), 'G'.code.toByte())
    private const val VERSION: Byte = 0x01

    // TLV tag types
    private const val ENV_SUB_TYPES: Byte = 1
    private const val ENV_ONLY_DIGEST: Byte = 2
    private const val ENV_CONTEXT: Byte = 3
    private const val ENV_TOKEN: Byte = 4
    private const val ENV_IDEMPOTENCY: Byte = 5

    /**
     * Reads the record trailer from the end of [file].
     */
    fun readTrailer(file: File): Pair<EnvelopeTail, Long> {
        return RandomAccessFile(file, "r").use { raf -> readTrailer(raf) }
    }

    /**
     * Reads the trailer as described in [readTrailer].
     *
     * @param raf an open [RandomAccessFile] positioned anywhere; will be repositioned internally.
     */
    fun readTrailer(raf: RandomAccessFile): Pair<EnvelopeTail, Long> {
        val fileSize = raf.length()
        // 7 is the fixed trailer size. A shorter file cannot hold the magic, version and length.
        if (fileSize < 7) throw IOException("File too short to contain a trailer")

        // Seek to TRAILER_MAGIC
        raf.seek(fileSize - 7)
        val magic = ByteArray(2)
        raf.readFully(magic)
        val buf = ByteBuffer.wrap(magic).order(ByteOrder.BIG_ENDIAN)
        val m0 = buf.get()
        val m1 = buf.get()
        if (m0 != MAGIC[0] || m1 != MAGIC[1]) {
            throw IOException(
                "Invalid trailer magic: expected [${MAGIC[0].hex()} ${MAGIC[1].hex()}] but got [${m0.hex()} ${m1.hex()}]"
            )
        }

        // Version byte, not checked
        raf.readByte()

        // TailLength (u32 BE) — size of the TLV tail
        val tailLengthRaw = raf.readInt()
        // readInt is signed, so a stored length above Int.MAX_VALUE comes back negative and is
        // rejected here.
        if (tailLengthRaw < 0) throw IOException("Corrupt trailer: negative tailLength=$tailLengthRaw")
        val tailLength = tailLengthRaw
        // Example: a 100-byte file with tailLength 20 gives tailStart 73. The TLV block is bytes
        // 73..92 and the trailer is bytes 93..99.
        val tailStart = fileSize - 7 - tailLength
        if (tailStart < 0) throw IOException("Corrupt trailer: tailLength=$tailLength exceeds file")

        // TLV records
        raf.seek(tailStart)
        val tailBytes = ByteArray(tailLength)
        raf.readFully(tailBytes)
        // The second value is the offset where the TLV block starts, which equals the number of
        // bytes before the tail.
        return parseTail(tailBytes, tailLength) to tailStart
    }

    /**
     * Serializes [tail] to TLV records followed by the trailer.
     */
    fun encodeTail(tail: EnvelopeTail): ByteArray {
        // SUB_TYPES, CONTEXT and IDEMPOTENCY are always written, and parseTail rejects a tail
        // missing any of them. Optional values are left out when null or empty, so an empty string
        // reads back as null.
        val records = buildList {
            add(ENV_SUB_TYPES to tail.subTypes.encodeToByteArray())
            add(ENV_CONTEXT to encodeContext(tail.context))
            add(ENV_IDEMPOTENCY to tail.idempotencyKey.encodeToByteArray())
            tail.onlyDigest?.takeIf { it.isNotEmpty() }
                ?.let { add(ENV_ONLY_DIGEST to it.encodeToByteArray()) }
            tail.token?.takeIf { it.isNotEmpty() }
                ?.let { add(ENV_TOKEN to it.encodeToByteArray()) }
        }
        return ByteArrayOutputStream().also { writeRecords(it, records) }.toByteArray()
    }

    /**
     * Appends a list of TLV records followed by a standard trailer to [out].
     *
     * Each record is a type/length tuple followed by the raw value bytes.
     *
     * @param out     the stream to append records to
     * @param records list of (tagType, payload) pairs to include in the trailer
     */
    fun writeRecords(out: OutputStream, records: List<Pair<Byte, ByteArray>>) {
        // Compute total TLV length first
        var tailLength = 0
        // The trailer length must equal the bytes written below, because the reader subtracts it
        // from the file end. Example: payloads of 4 and 10 bytes give 7 + 13 = 20.
        for ((_, payload) in records) {
            tailLength += 3 + payload.size // 1 byte type + 2 bytes length + payload
        }
        // Write TLV records
        val tlvBuf = ByteBuffer.allocate(3).order(ByteOrder.BIG_ENDIAN)
        for ((type, payload) in records) {
            // clear() resets the position so the same 3-byte buffer can be reused. array() writes
            // the whole backing array, which is exactly one header.
            tlvBuf.clear()
            tlvBuf.put(type)
            tlvBuf.putShort(payload.size.toShort())
            out.write(tlvBuf.array())
            out.write(payload)
        }
        // Write trailer
        val trailerBuf = ByteBuffer.allocate(7).order(ByteOrder.BIG_ENDIAN)
        trailerBuf.put(MAGIC[0])
        trailerBuf.put(MAGIC[1])
        trailerBuf.put(VERSION)
        trailerBuf.putInt(tailLength)
        out.write(trailerBuf.array())
    }

    /**
     * Strings carry no tags, so only their order identifies them. This order must match
     * decodeContext field for field.
     */
    fun encodeContext(ctx: EnvelopeContext): ByteArray = ByteArrayOutputStream().use { out ->
        writeString(out, ctx.appToken)
        writeString(out, ctx.sdkVersion)
        writeString(out, ctx.appVersion)
        writeString(out, ctx.os)
        writeString(out, ctx.osVersion)
        writeString(out, ctx.rawSessionId)
        writeString(out, ctx.launchId)
        writeNullableString(out, ctx.appVariant)
        out.toByteArray()
    }

    /**
     * Writes a non-null string as a 2-byte big-endian length followed by the raw UTF-8 bytes.
     * Callers must ensure [value] is non-null before calling.
     */
    private fun writeString(out: ByteArrayOutputStream, value: String) {
        val bytes = value.encodeToByteArray()
        val lenBuf = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN)
        lenBuf.putShort(bytes.size.toShort())
        out.write(lenBuf.array())
        out.write(bytes)
    }

    /**
     * Writes a nullable string as a 1-byte presence marker (0 = null, 1 = present)
     * followed by, when present, a 2-byte big-endian length and the raw UTF-8 bytes.
     */
    private fun writeNullableString(out: ByteArrayOutputStream, value: String?) {
        if (value == null) {
            out.write(0)
        } else {
            out.write(1)
            writeString(out, value)
        }
    }

    private fun readString(buf: ByteBuffer): String {
        // Masking with 0xFFFF reads the length as unsigned, 0..65535.
        val length = buf.short.toInt() and 0xFFFF
        return ByteArray(length).also { buf.get(it) }.decodeToString()
    }

    /**
     * Reads a nullable string written by [writeNullableString]. Returns null unless
     * the presence byte is 1, otherwise reads and returns the string.
     */
    private fun readNullableString(buf: ByteBuffer): String? {
        // Any byte other than 1, not only 0, counts as absent, and no further bytes are consumed.
        if (buf.get().toInt() != 1) return null
        return readString(buf)
    }

    private fun parseTail(tailBytes: ByteArray, tailLength: Int): EnvelopeTail {
        var pos = 0
        var subTypes: String? = null
        var context: EnvelopeContext? = null
        var idempotencyKey: String? = null
        var onlyDigest: String? = null
        var token: String? = null

        // A record with an unknown tag is skipped by its length. If a tag repeats, the last value
        // wins. Well-formed records end exactly at tailLength.
        while (pos < tailLength) {
            // Every record needs at least its 3-byte type and length header.
            if (pos + 3 > tailLength) throw IOException("Truncated TLV record at pos=$pos")
            val tagType = tailBytes[pos]
            val len = ((tailBytes[pos + 1].toInt() and 0xFF) shl 8) or
                (tailBytes[pos + 2].toInt() and 0xFF)
            val payloadStart = pos + 3
            if (payloadStart + len > tailLength) {
                throw IOException("TLV value overflows tail at pos=$payloadStart")
            }
            when (tagType) {
                ENV_SUB_TYPES -> subTypes = String(tailBytes, payloadStart, len, Charsets.UTF_8)
                ENV_CONTEXT -> context = decodeContext(tailBytes, payloadStart, len)
                ENV_IDEMPOTENCY -> idempotencyKey = String(tailBytes, payloadStart, len, Charsets.UTF_8)
                ENV_ONLY_DIGEST -> onlyDigest = String(tailBytes, payloadStart, len, Charsets.UTF_8)
                ENV_TOKEN -> token = String(tailBytes, payloadStart, len, Charsets.UTF_8)
            }
            pos = payloadStart + len
        }
        return EnvelopeTail(
            subTypes = subTypes ?: throw IOException("Missing required SUB_TYPES tag"),
            context = context ?: throw IOException("Missing required CONTEXT tag"),
            idempotencyKey = idempotencyKey ?: throw IOException("Missing required IDEMPOTENCY tag"),
            onlyDigest = onlyDigest,
            token = token
        )
    }

    /**
     * Decodes a CONTEXT TLV value into an [EnvelopeContext]. Only [EnvelopeContext.appVariant]
     * may be null.
     */
    fun decodeContext(data: ByteArray, offset: Int, length: Int): EnvelopeContext {
        // Reads are bounded by offset + length. A value that is too short fails with a buffer
        // exception, which is rethrown below as IOException.
        val buf = ByteBuffer.wrap(data, offset, length).order(ByteOrder.BIG_ENDIAN)
        return try {
            EnvelopeContext(
                appToken = readString(buf),
                sdkVersion = readString(buf),
                appVersion = readString(buf),
                os = readString(buf),
                osVersion = readString(buf),
                rawSessionId = readString(buf),
                launchId = readString(buf),
                appVariant = readNullableString(buf)
            )
        } catch (e: Exception) {
            throw IOException("Malformed CONTEXT TLV value", e)
        }
    }

    /**
     * The mask makes the byte unsigned so it prints as two hex digits, e.g. -1 becomes 0xFF.
     */
    private fun Byte.hex(): String = "0x%02X".format(this.toInt() and 0xFF)
}
