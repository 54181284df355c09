/*
 * Pins the item framing that ItemWriter produces: a JSON header line, a blank line, exactly the
 * declared bytes, then a blank line. It also checks that the writer refuses byte counts that
 * differ from the header and refuses overlapping items.
 */
package ai.belmetor.core.transport

import ai.belmetor.core.transport.model.ItemHeader
import ai.belmetor.core.transport.model.ItemType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayOutputStream

class ItemWriterTest {
    @Test
    fun eachItemIsAHeaderLineItsDeclaredBytesAndABlankLine() {
        val out = ByteArrayOutputStream()
        val writer = ItemWriter(out)
        writer.startItem(ItemHeader.create(ItemType.LIVE_LOGS, 3))
        // Offset 1 and length 3 write "abc" from "xabcx", matching the declared length of 3.
        writer.writeBytes("xabcx".toByteArray(), 1, 3)
        writer.endItem()
        // The header keeps only the last segment of "dir/shots.zip" as the filename. Zero bytes
        // yields an empty body between the blank lines.
        writer.startItem(ItemHeader.create(ItemType.LIVE_SCREENSHOTS, 0, "dir/shots.zip"))
        writer.endItem()

        assertEquals(
            "{\"type\":\"live-logs\",\"content-length\":3}\n\nabc\n\n" +
                "{\"type\":\"live-screenshots\",\"content-length\":0,\"filename\":\"shots.zip\"}\n\n\n\n",
            out.toString(Charsets.UTF_8),
        )
        // getItems lists the item types in the order they were started.
        assertEquals(listOf(ItemType.LIVE_LOGS, ItemType.LIVE_SCREENSHOTS), writer.getItems())
    }

    @Test
    fun bytesMustMatchTheDeclaredLengthAndItemsMustNotOverlap() {
        val writer = ItemWriter(ByteArrayOutputStream())
        writer.startItem(ItemHeader.create(ItemType.APM, 2))
        // Writing 3 bytes into a 2-byte item throws at once.
        assertThrows(IllegalStateException::class.java) { writer.writeBytes(ByteArray(3), 0, 3) }
        writer.writeBytes(ByteArray(1), 0, 1)
        // After 1 of 2 bytes, ending the item throws. Starting another item while this one is open
        // throws too.
        assertThrows(IllegalStateException::class.java) { writer.endItem() }
        assertThrows(IllegalStateException::class.java) { writer.startItem(ItemHeader.create(ItemType.APM, 0)) }
    }
}
