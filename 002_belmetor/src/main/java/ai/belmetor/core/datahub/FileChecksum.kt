package ai.belmetor.core.datahub

import java.io.File
import java.io.FileInputStream
import java.util.zip.CRC32

/**
 * Synchronous CRC-32 helper for ZIP-format writes.
 */
object FileChecksum {

    /**
     * Computes the CRC-32 of an entire file synchronously.
     *
     * @param file The file to checksum.
     * @return The CRC-32 as an unsigned `Long` in `[0, 2^32)`.
     */
    fun computeCrc32(file: File): Long {
        val crc = CRC32()
        // The fixed 8 KiB buffer bounds memory whatever the file size; an empty file yields a CRC
        // of 0.
        FileInputStream(file).use { fis ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // The loop ends at end of file, when read returns -1.
            while (fis.read(buffer).also { bytesRead = it } > 0) {
                crc.update(buffer, 0, bytesRead)
            }
        }
        return crc.value
    }
}
