package ai.belmetor.core.storage

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.Channels

/**
 * A framed binary file.
 *
 * ### Header (20 bytes, written at offset 0)
 * ```
 * magic:        0x4C4E4446  ("LNDF", 4 bytes)
 * version:      1           (2 bytes)
 * header_size:  20          (2 bytes)
 * valid_length:             (8 bytes, body length in bytes)
 * entry_count:              (4 bytes, number of entries)
 * ```
 *
 * All multi-byte values are big-endian. The body begins at byte offset 20.
 *
 * ### Body
 * Entries are serialized as a caller-defined byte stream. The body is treated as
 * opaque bytes by FramedFile — the caller decides the format.
 *
 * ### Crash Safety
 * [append] writes body data first, then updates the header.
 * - Crash during body write → old header wins; bytes beyond valid_length are truncated on open.
 * - No fsync on append; call [sync] explicitly.
 */
class FramedFile(file: File) : Closeable {

    companion object {
        private const val MAGIC = 0x4C4E4446  // "LNDF"
        private const val VERSION = 1
        private const val HEADER_SIZE = 20  // body starts at offset 20
    }

    /**
     * Mode "rw" creates a missing file. A new empty file then receives a zeroed header in init.
     */
    private val file = RandomAccessFile(file, "rw")
    private val header = ByteArray(HEADER_SIZE)  // reused buffer for header I/O

    /** Last known valid body length in bytes. Kept in memory so append can validate without re-reading the header. */
    var validLength: Long = 0L
        private set

    /** Number of entries in the body, as recorded in the header. */
    var entryCount: Int = 0
        private set

    init {
        try {
            // Length zero means a fresh file. Any other length must carry a complete, matching
            // header.
            if (this.file.length() == 0L) {
                writeHeader(0, 0)
            } else {
                if (this.file.length() < HEADER_SIZE) {
                    throw FramedFileException("File too short to hold header: ${this.file.length()} < $HEADER_SIZE")
                }
                this.file.seek(0)
                val magic = this.file.readInt()
                if (magic != MAGIC) {
                    throw FramedFileException("Bad magic: 0x${Integer.toHexString(magic)} != 0x${Integer.toHexString(MAGIC)}")
                }
                this.file.readShort().also { v ->
                    if (v.toInt() != VERSION) throw FramedFileException("Bad version: $v != $VERSION")
                }
                this.file.readShort().also { hs ->
                    if (hs.toInt() != HEADER_SIZE) throw FramedFileException("Bad header_size: $hs != $HEADER_SIZE")
                }
                validLength = this.file.readLong()
                entryCount = this.file.readInt()
                if (validLength < 0) {
                    throw FramedFileException("Bad valid_length: $validLength (must be non-negative)")
                }
                if (entryCount < 0) {
                    throw FramedFileException("Bad entry_count: $entryCount (must be non-negative)")
                }
                // Example: a 120-byte file has a 100-byte body. A valid_length of 150 is rejected,
                // and a valid_length of 80 trims the file to 100 bytes, dropping the tail of an
                // append whose header never landed.
                val bodyFileSize = this.file.length() - HEADER_SIZE
                if (validLength > bodyFileSize) {
                    throw FramedFileException("Bad valid_length: $validLength exceeds file body size $bodyFileSize")
                }
                val expectedFileSize = HEADER_SIZE + validLength
                if (this.file.length() > expectedFileSize) {
                    this.file.setLength(expectedFileSize)
                }
            }
        } catch (e: Exception) {
            // Constructor invariant: a failed recovery/open leaves no allocated file handle behind.
            runCatching { this.file.close() }
            throw e
        }
    }

    /** Offset just past the last valid body byte (body lives at [20, 20+validLength)). */
    val bodyEnd: Long get() = HEADER_SIZE + validLength

    /**
     * Appends a body record and updates the header.
     *
     * The [payload] lambda writes raw bytes to an output stream positioned at the body tail.
     * [append] appends a newline separator and then updates the header.
     *
     * Data is not fsynced. If the header write throws, the in-memory state is left unchanged.
     */
    fun append(payload: (OutputStream) -> Unit) {
        // Writing starts at the valid tail and overwrites any bytes left by an earlier failed
        // append.
        file.seek(HEADER_SIZE + validLength)
        val bufferedOut = BufferedOutputStream(Channels.newOutputStream(file.channel), 8192)
        payload(bufferedOut)
        // Every record ends in a newline, so a 10-byte payload at validLength 0 leaves validLength
        // at 11.
        bufferedOut.write('\n'.toInt())
        bufferedOut.flush()
        // The channel position after flush counts exactly the payload plus separator written past
        // the old tail.
        val newValidLength = file.channel.position() - HEADER_SIZE
        val newEntryCount = entryCount + 1
        // The body is written before the header. If payload throws, the header and in-memory state
        // keep their old values, and the partial bytes are cut on the next open.
        writeHeader(newValidLength, newEntryCount)
        // Header write succeeded. Update in-memory state only now.
        validLength = newValidLength
        entryCount = newEntryCount
    }

    /**
     * Resets the body to empty state.
     *
     * Zeroes the header's valid length and entry count, then truncates the file to the header size.
     */
    fun reset() {
        // Unlike [append], in-memory state is cleared before the disk write.
        validLength = 0
        entryCount = 0
        writeHeader(0, 0)
        // The header is written before truncation. A crash between the two leaves valid_length 0
        // with extra bytes, which the next open trims.
        file.setLength(HEADER_SIZE.toLong())
    }

    /**
     * Streams the body bytes to a caller-provided output stream.
     * - Caller is responsible for buffering the output stream.
     * - Reads from the start of the body (offset 20) for [validLength] bytes.
     */
    fun writeBodyTo(sink: OutputStream) {
        if (validLength == 0L) return // nothing in the file
        file.seek(HEADER_SIZE.toLong())
        val buf = ByteArray(8 * 1024)
        var remaining = validLength
        while (remaining > 0) {
            // Reads in chunks of at most 8 KiB: 20000 bytes arrive as 8192, 8192 and 3616.
            val toRead = minOf(remaining, buf.size.toLong()).toInt()
            val read = file.read(buf, 0, toRead)
            // A read of 0 or -1 before validLength bytes means the file is shorter than the header
            // claims.
            if (read <= 0) throw IOException(
                "Unexpected EOF streaming FramedFile body: $remaining bytes still expected " +
                    "(requested $toRead, got $read)"
            )
            sink.write(buf, 0, read)
            remaining -= read
        }
    }

    /** Fsync the file. Call explicitly if crash-durability is required. */
    fun sync() {
        // force(false) flushes content, not necessarily metadata such as timestamps.
        file.channel.force(false)
    }

    /** Returns true if the file has a valid header from a previous session. */
    fun isValid(): Boolean {
        return try {
            // Re-read the header fields from disk.
            file.seek(0)
            val magic = file.readInt()
            val version = file.readShort().toInt()
            val headerSize = file.readShort().toInt()
            if (magic != MAGIC || version != VERSION || headerSize != HEADER_SIZE) return false
            // Compares the disk length against the in-memory validLength, not the on-disk
            // valid_length.
            if (file.length() < bodyEnd) return false
            if (entryCount < 0) return false
            return true
        } catch (e: IOException) {
            false
        }
    }

    override fun close() {
        file.close()
    }

    private fun writeHeader(validLength: Long, entryCount: Int) {
        // ByteBuffer is big-endian by default, matching the layout. Wrapping reuses the 20-byte
        // array: 4+2+2+8+4 bytes.
        val buffer = ByteBuffer.wrap(header)
        buffer.putInt(MAGIC)
        buffer.putShort(VERSION.toShort())
        buffer.putShort(HEADER_SIZE.toShort())
        buffer.putLong(validLength)
        buffer.putInt(entryCount)
        file.seek(0)
        file.write(header)
    }

    class FramedFileException(message: String) : IOException(message)
}
