package ai.belmetor.core.datahub

import java.io.OutputStream

/**
 * Adapts SegmentListener to OutputStream; forwards each write directly without buffering.
 */
class SinkOutputStream(private val sink: SegmentListener) : OutputStream() {
    /**
     * Only the low 8 bits of b are kept, as the OutputStream contract requires.
     */
    override fun write(b: Int) { write(byteArrayOf(b.toByte()), 0, 1) }
    override fun write(b: ByteArray, off: Int, len: Int) { sink.writePayload(b, off, len) }
}
