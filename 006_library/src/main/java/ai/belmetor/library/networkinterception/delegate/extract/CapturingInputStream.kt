/*
 * Wraps an input stream so that every byte the caller reads is also written to a
 * BodyCaptureStream. The captured text and byte count go to onBodyReady once, when the stream is
 * closed. Each read goes to the delegate first, and then the bytes it returned are copied into the
 * capture stream. Mark and reset act on both streams together, so the capture position follows the
 * delegate.
 */
package ai.belmetor.library.networkinterception.delegate.extract

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal class CapturingInputStream(
    private val delegate: InputStream,
    private val plaintTextOutputStream: BodyCaptureStream,
    private val onBodyReady: (String?, Long?) -> Unit
) : InputStream() {

    /**
     * Ensures onBodyReady fires at most once, even when close is called more than once.
     */
    private var bodyReported = false

    private fun reportBody() {
        if (bodyReported) return
        bodyReported = true
        onBodyReady(plaintTextOutputStream.generateBodyText(), plaintTextOutputStream.getBytesWritten())
    }

    @Throws(IOException::class)
    override fun close() {
        // The delegate is closed first; if that throws, reportBody is not reached and onBodyReady
        // is not called.
        delegate.close()
        reportBody()
    }

    @Throws(IOException::class)
    override fun read(): Int {
        val oneByte = delegate.read()
        // -1 is the end of the stream, not a byte of the body.
        if (oneByte != -1) plaintTextOutputStream.write(oneByte)
        return oneByte
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray?): Int {
        val bytesRead = delegate.read(b)
        if (b != null) {
            plaintTextOutputStream.write(b, 0, bytesRead)
        }
        return bytesRead
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray?, off: Int, len: Int): Int {
        val bytesRead = delegate.read(b, off, len)
        if (b != null) {
            plaintTextOutputStream.write(b, off, bytesRead)
        }
        return bytesRead
    }

    override fun readAllBytes(): ByteArray {
        val readAll = delegate.readAllBytes()
        // The whole array from the delegate is copied, so an empty array at end of stream adds
        // nothing.
        plaintTextOutputStream.write(readAll)
        return readAll
    }

    override fun readNBytes(len: Int): ByteArray {
        val readNBytes = delegate.readNBytes(len)
        plaintTextOutputStream.write(readNBytes)
        return readNBytes
    }

    override fun readNBytes(b: ByteArray?, off: Int, len: Int): Int {
        val bytesRead = delegate.readNBytes(b, off, len)
        if (b != null) {
            plaintTextOutputStream.write(b, off, bytesRead)
        }
        return bytesRead
    }

    @Throws(IOException::class)
    override fun skip(n: Long): Long {
        // Skipped bytes bypass the capture stream, so they are absent from both the reported text
        // and the reported byte count.
        return delegate.skip(n)
    }

    override fun skipNBytes(n: Long) {
        delegate.skipNBytes(n)
    }

    @Throws(IOException::class)
    override fun available(): Int {
        return delegate.available()
    }

    override fun mark(readlimit: Int) {
        kotlin.runCatching {
            delegate.mark(readlimit)
            plaintTextOutputStream.mark()
        }.onFailure {
            plaintTextOutputStream.clearMark()
        }.getOrThrow()
    }

    override fun reset() {
        kotlin.runCatching {
            delegate.reset()
            // The capture stream restores its mark only after the delegate's reset succeeds, which
            // keeps the two in step.
            plaintTextOutputStream.restoreMark()
        }.onFailure {
            plaintTextOutputStream.clearMark()
        }.getOrThrow()
    }

    override fun markSupported(): Boolean {
        return delegate.markSupported()
    }

    /** Reads through this stream's read(), so the transferred bytes are captured too. */
    override fun transferTo(out: OutputStream): Long {
        return super.transferTo(out)
    }
}
