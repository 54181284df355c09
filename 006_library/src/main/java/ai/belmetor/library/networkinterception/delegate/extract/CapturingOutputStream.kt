package ai.belmetor.library.networkinterception.delegate.extract

import java.io.IOException
import java.io.OutputStream

/**
 * Writes through to the delegate and copies every byte into the capture stream. The body is
 * reported when the stream is closed.
 */
internal class CapturingOutputStream(
    private val delegate: OutputStream,
    private val plainTextOutputStream: BodyCaptureStream,
    private val onBodyReady: (String?, Long?) -> Unit,
) : OutputStream() {

    @Throws(IOException::class)
    override fun write(b: Int) {
        delegate.write(b)
        plainTextOutputStream.write(b)
    }

    @Throws(IOException::class)
    override fun write(b: ByteArray) {
        delegate.write(b)
        plainTextOutputStream.write(b)
    }

    @Throws(IOException::class)
    override fun write(b: ByteArray, off: Int, len: Int) {
        delegate.write(b, off, len)
        plainTextOutputStream.write(b, off, len)
    }

    @Throws(IOException::class)
    override fun flush() {
        delegate.flush()
    }

    private var bodyReported = false

    /** The delegate is closed first; if its close throws, the body is not reported. */
    @Throws(IOException::class)
    override fun close() {
        delegate.close()
        if (bodyReported) return
        bodyReported = true
        onBodyReady(plainTextOutputStream.generateBodyText(), plainTextOutputStream.getBytesWritten())
    }
}
