package ai.belmetor.core.storage

internal object ZipSizeEstimator {

    /**
     * Returns the exact ZIP archive size (in bytes) for a set of stored (uncompressed) entries. Sums each
     * entry's local header (30 + name), compressed data (== uncompressed, since stored), and central-directory
     * header (46 + name), then adds the 22-byte EOCD.
     *
     * @param entries list of (`nameUtf8Bytes`, `sizeBytes`) pairs
     * @return exact ZIP archive size in bytes
     */
    fun estimateSize(entries: List<Entry>): Long {
        if (entries.isEmpty()) return 22L // empty ZIP is just the EOCD

        var localTotal = 0L
        var centralTotal = 0L

        for (entry in entries) {
            // Must be the UTF-8 byte length, not the character count, or multi-byte names
            // undercount.
            val nameBytes = entry.nameUtf8Bytes.toLong()
            // Example: a 5-byte name with 100 bytes of data gives 135 local and 51 central bytes,
            // 208 in total with the EOCD.
            localTotal += 30 + nameBytes + entry.sizeBytes // local header + data
            centralTotal += 46 + nameBytes // central directory header
        }

        return localTotal + centralTotal + 22 // + EOCD
    }

    /**
     * Pair of (entry name UTF-8 byte length, uncompressed size).
     */
    public data class Entry(
        val nameUtf8Bytes: Int,
        val sizeBytes: Long,
    )
}
