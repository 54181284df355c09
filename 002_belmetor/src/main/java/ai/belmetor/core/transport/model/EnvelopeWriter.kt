package ai.belmetor.core.transport.model

import ai.belmetor.core.transport.ByteSink

/** Writes an envelope's items to a [ByteSink]. */
internal interface EnvelopeWriter {
    fun writeTo(sink: ByteSink)
}
