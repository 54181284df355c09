package ai.belmetor.core.transport.model

/** Per-item metadata. */
internal data class ItemHeader(
    val type: ItemType,
    /** Byte length of the item's content. */
    val contentLength: Long,
    /** Optional file name of the item. */
    val filename: String? = null,
) {
    companion object {
        internal fun create(
            type: ItemType,
            contentLength: Long,
            filename: String? = null,
        ): ItemHeader {
            // A name ending in a separator, such as "logs/", trims to "" and is stored as null.
            val trimmed = filename?.let { trimFilename(it) }?.ifEmpty { null }
            return ItemHeader(type, contentLength, trimmed)
        }

        /**
         * Strips everything up to and including the last '/' or '\', then caps the result
         * at 255 chars.
         */
        internal fun trimFilename(raw: String): String {
            var result = raw
            // Both separators count, so "C:\logs\a.txt" and "dir/a.txt" both give "a.txt".
            val lastSep = raw.lastIndexOfAny(charArrayOf('/', '\\'))
            if (lastSep >= 0) {
                result = result.substring(lastSep + 1)
            }
            // The cap counts UTF-16 chars, not bytes: a 300-char name keeps its first 255.
            if (result.length > 255) result = result.substring(0, 255)
            // Empty is returned as is; [create] maps it to null.
            return result
        }
    }
}
