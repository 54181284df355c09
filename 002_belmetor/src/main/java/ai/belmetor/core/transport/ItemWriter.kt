/*
 * Writes a stream of framed items: a compact JSON header followed by two newlines, then the body
 * bytes, then two more newlines. Callers must go through startItem, any number of writeBytes
 * calls, then endItem before the next startItem. The single open ItemCounter enforces that order
 * and checks that the body length matches the header's declared contentLength, throwing
 * IllegalStateException on misuse. The type of each started item is recorded, and getItems returns
 * those types.
 */
package ai.belmetor.core.transport

import ai.belmetor.core.transport.model.ItemHeader
import ai.belmetor.core.transport.model.ItemType
import java.io.OutputStream
import org.json.JSONObject

internal class ItemWriter(private val destination: OutputStream) : ByteSink {
    private var currentItem: ItemCounter? = null
    private val items: MutableList<ItemType> = mutableListOf()
    private val encoder: HeaderEncoder = HeaderEncoder()

    override fun startItem(header: ItemHeader) {
        check(currentItem == null) { "previous item not finalised — call endItem() before startItem()" }
        require(header.contentLength >= 0) {
            "contentLength must be non-negative, got ${header.contentLength}"
        }
        items.add(header.type)
        destination.write(encoder.encode(header))
        // The counter is set only after the header write returns, so if that write throws, no item
        // is left open.
        currentItem =
            ItemCounter(
                declaredLength = header.contentLength,
                writtenLength = 0,
            )
    }

    override fun writeBytes(buffer: ByteArray, offset: Int, length: Int) {
        val item =
            checkNotNull(currentItem) { "no item open — call startItem(header) before writeBytes()" }
        // An empty write returns before touching the stream or the counter.
        if (length == 0) return
        // For example, with 10 bytes declared and 8 written, writing 3 more gives 11, which
        // exceeds 10, so this throws before any of those bytes reach the stream.
        check(item.writtenLength + length <= item.declaredLength) {
            "item overflow: declared ${item.declaredLength}, attempted to write ${item.writtenLength + length}"
        }
        destination.write(buffer, offset, length)
        item.writtenLength += length
    }

    override fun endItem() {
        val item =
            checkNotNull(currentItem) { "no item open — call startItem(header) before endItem()" }
        // An item that is short of its declared length throws here and stays open, so the next
        // startItem also fails.
        check(item.writtenLength == item.declaredLength) {
            "item underflow: declared ${item.declaredLength}, wrote ${item.writtenLength}"
        }
        destination.write(NEWLINE_BYTES)
        currentItem = null
    }

    /**
     * Returns a snapshot, so later items do not change a list that was already handed out.
     */
    fun getItems(): List<ItemType> = items.toList()

    private class ItemCounter(val declaredLength: Long, var writtenLength: Long)

    /** Encodes a header as `{"type":"<type>","content-length":<n>[,"filename":"<name>"]}\n\n`. */
    private class HeaderEncoder {
        fun encode(header: ItemHeader): ByteArray {
            val json =
                JSONObject().apply {
                    put("type", header.type.wireValue)
                    put("content-length", header.contentLength)
                    // A null or empty filename leaves the key out of the header entirely.
                    if (!header.filename.isNullOrEmpty()) put("filename", header.filename)
                }
            return "$json\n\n".encodeToByteArray()
        }
    }

    private companion object {
        private val NEWLINE_BYTES = "\n\n".encodeToByteArray()
    }
}
