/*
 * Checks that FramedFile keeps committed records across a reopen, drops bytes of an append that
 * was never committed, and refuses files that are not in its format or have lost bytes. Records
 * are appended through a writer callback and read back with writeBodyTo. Reset empties the file
 * down to its bare size, and every check reopens the same path to prove what persisted.
 */
package ai.belmetor.core.storage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile

class FramedFileTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Collects the committed bodies as UTF-8. Each record is followed by a newline.
     */
    private fun FramedFile.body() = ByteArrayOutputStream().also { writeBodyTo(it) }.toString(Charsets.UTF_8)

    @Test
    fun recordsSurviveAReopenAndAnUncommittedTailIsTrimmed() {
        val file = File(tmp.root, "live.framed")
        FramedFile(file).use { ff ->
            ff.append { it.write("one".toByteArray()) }
            ff.append { it.write("two".toByteArray()) }
        }
        // Bytes of an append whose header never landed.
        RandomAccessFile(file, "rw").use { it.seek(it.length()); it.write("torn".toByteArray()) }

        FramedFile(file).use { ff ->
            assertEquals(2, ff.entryCount)
            // 20 is the size of an empty file, as the reset below shows. 8 more cover the two
            // 3-byte records, so the 4 torn bytes were cut on open.
            assertEquals(20L + 8, file.length())
            assertEquals("one\ntwo\n", ff.body())
            ff.append { it.write("three".toByteArray()) }
            assertEquals("one\ntwo\nthree\n", ff.body())
            // Reset drops every entry and shrinks the file back to 20 bytes. The reopen below
            // still sees 0 entries.
            ff.reset()
            assertEquals(0, ff.entryCount)
            assertEquals(20L, file.length())
        }
        assertEquals(0, FramedFile(file).use { it.entryCount })
    }

    @Test
    fun aFileWithAForeignHeaderOrAShortBodyIsRejected() {
        val foreign = File(tmp.root, "foreign").apply { writeText("not a framed file at all") }
        assertThrows(FramedFile.FramedFileException::class.java) { FramedFile(foreign) }

        val file = File(tmp.root, "short.framed")
        FramedFile(file).use { ff -> ff.append { it.write("0123456789".toByteArray()) } }
        // Cutting 5 bytes from the end of a committed 10-byte record makes the next open throw
        // rather than trim.
        RandomAccessFile(file, "rw").use { it.setLength(it.length() - 5) }
        assertThrows(FramedFile.FramedFileException::class.java) { FramedFile(file) }
    }
}
