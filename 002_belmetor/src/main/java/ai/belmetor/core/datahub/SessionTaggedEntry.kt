/*
 * Wraps a batch item so that its JSON comes out as an envelope object holding the item's type and
 * a payload object. When a session context exists, the launch and session ids go first in the
 * payload.
 */
package ai.belmetor.core.datahub

import ai.belmetor.core.session.SessionContext
import android.util.JsonWriter

/**
 * A wrapper that writes an entry inside an envelope carrying its type and,
 * when available, the session identifiers.
 */
class SessionTaggedEntry(
    private val original: BatchItem,
    private val sessionContext: SessionContext?,
) : BatchItem {

    override fun getType(): String = original.type

    override fun size(): Int = original.size()

    override fun getMeta(): BatchEntry? {
        original.meta
        return null
    }

    override fun writeTo(json: JsonWriter, flags: Int) {
        json.beginObject()
        json.name("type").value(original.type)
        json.name("payload")
        json.beginObject()
        // With a null context, no id names are written before the original item's output.
        sessionContext?.let {
            json.name("launch_id").value(it.launchId.hex)
            json.name("raw_session_id").value(it.sessionId.hex)
        }
        original.writeTo(json, flags)
        json.endObject()
        json.endObject()
    }
}
