package ai.belmetor.core.contexts

import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.core.serialization.writeJson

/**
 * Adapter that lets a [ContextValue] (which holds a heap `JSONObject` or `JSONArray`)
 * be emitted through a [JsonStreamWriter] by replaying the underlying JSON via
 * [writeJson].
 */
internal class ContextValueSerializable(private val element: ContextValue) : JsonSerializable {
    /**
     * Emits the held JSON as-is, with no enclosing object or key added.
     */
    override fun serialize(writer: JsonStreamWriter) {
        writer.writeJson(element.value)
    }
}
