package ai.belmetor.core.transport.model.internal

import java.io.InputStream

/** Opens a fresh stream over an envelope's stored payload; the caller closes it. */
internal fun interface EntryPayload {
    fun open(): InputStream
}
