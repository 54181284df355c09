package ai.belmetor.core.contexts

import org.json.JSONArray
import org.json.JSONObject

// Typed wrapper around a context entry's JSON value, with `JsonObjectValue` /
// `JsonArrayValue` variants.
internal sealed interface ContextValue {

    /**
     * Always a JSONObject or JSONArray, since these are the only two variants.
     */
    val value: Any

    class JsonObjectValue(override val value: JSONObject) : ContextValue

    class JsonArrayValue(override val value: JSONArray) : ContextValue

    companion object {

        /**
         * Wraps a JSON-typed value in the corresponding [ContextValue] variant, or
         * returns null when [raw] is not a [JSONObject] or [JSONArray].
         */
        fun factory(raw: Any?): ContextValue? = when (raw) {
            is JSONObject -> JsonObjectValue(raw)
            is JSONArray -> JsonArrayValue(raw)
            else -> null
        }
    }
}
