/*
 * Pairs a session id with a launch id and writes both as hex strings.
 */
package ai.belmetor.core.session

import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonStreamWriter

data class SessionContext(val sessionId: SessionIds, val launchId: SessionIds) : JsonSerializable {

    override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject()
        // This key differs from the session_id key that Session writes.
        writer.name("raw_session_id").value(sessionId.hex)
        writer.name("launch_id").value(launchId.hex)
        writer.endObject()
    }
}
