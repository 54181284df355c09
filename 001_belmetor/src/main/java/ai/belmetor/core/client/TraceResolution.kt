package ai.belmetor.core.client

import ai.belmetor.core.postmortem.TraceSource
import ai.belmetor.core.transport.ByteSink
import java.io.IOException
import java.io.InputStream

/**
 * Normalized planned trace state. [Present] carries the DECLARED byte length
 * (`realBytes` capped at the resolver's maximum) plus the source to stream from; [None] = no trace.
 */
sealed class TraceResolution {
    /**
     * A resolved trace whose source is opened again only by [streamTo].
     *
     * @param declaredBytes capped real byte length
     * @param source the streamable; read ONLY by [streamTo]
     */
    class Present internal constructor(
        val declaredBytes: Long,
        private val source: TraceSource,
    ) : TraceResolution() {
        /**
         * The stream pass: a single `open()` copied through [sink]; reads past [declaredBytes]
         * are never issued so the copy can't overrun the declared length. Short and empty
         * streams ABORT rather than send a corrupt body.
         *
         * Throws the typed [TraceStreamFailedException] on every abort path (failed open,
         * IOException during the copy, short/empty stream).
         */
        internal fun streamTo(sink: ByteSink) {
            // open() may return null as well as throw; either way the stream pass aborts with the
            // same typed exception.
            val stream =
                try {
                    source.open()
                } catch (e: IOException) {
                    throw TraceStreamFailedException("TraceSource.open() threw on stream pass", e)
                } ?: throw TraceStreamFailedException("TraceSource.open() returned null on stream pass")
            try {
                copyExactly(stream, sink)
            } catch (e: IOException) {
                throw TraceStreamFailedException("IOException during trace stream pass", e)
            }
        }

        /** Copies exactly [declaredBytes] bytes of [stream] into [sink] and closes [stream]. */
        private fun copyExactly(
            stream: InputStream,
            sink: ByteSink,
        ) {
            stream.use {
                val buffer = ByteArray(8192)
                // With declaredBytes of 0 the loop is skipped and the stream is only opened and
                // closed.
                var remaining = declaredBytes
                while (remaining > 0) {
                    // Never asks for more than what is left, so no bytes past declaredBytes are
                    // read. For example, 100 left means a 100-byte read, not 8192. The toInt()
                    // cannot overflow because the value is at most 8192.
                    val toRead = minOf(remaining, buffer.size.toLong()).toInt()
                    val read = stream.read(buffer, 0, toRead)
                    if (read == -1) {
                        throw TraceStreamFailedException(
                            "Trace stream ended at ${declaredBytes - remaining} < declared $declaredBytes bytes",
                        )
                    }
                    // A 0-byte read would leave remaining unchanged and spin forever, so it aborts
                    // instead.
                    if (read == 0) {
                        throw TraceStreamFailedException(
                            "TraceSource produced a 0-byte read during the stream pass",
                        )
                    }
                    // Only the bytes actually read are forwarded, since a read may return fewer
                    // than toRead.
                    sink.writeBytes(buffer, 0, read)
                    remaining -= read
                }
            }
        }
    }

    /** No-trace case. */
    object None : TraceResolution()
}
