package ai.belmetor.core.serialization

import org.json.JSONArray
import org.json.JSONObject

// Writes a JSONObject / JSONArray / scalar onto an open object or array context.
fun JsonStreamWriter.writeJson(value: Any?) {
    // Branch order matters: null checks come first, and the concrete numeric types come before the
    // Number fallback.
    when {
        value == null || value == JSONObject.NULL -> nullValue()

        value is String -> this.value(value)

        value is Boolean -> this.value(value)

        // Narrower numeric types widen to the Long / Double overloads.
        value is Int -> this.value(value.toLong())

        value is Long -> this.value(value)

        value is Double -> this.value(value)

        // Widening keeps the float's binary value, so 0.1f is written as 0.10000000149011612.
        value is Float -> this.value(value.toDouble())

        value is Byte -> this.value(value.toLong())

        value is Short -> this.value(value.toLong())

        // Other numbers, e.g. BigInteger, are written as strings: 12345678901234567890 becomes
        // "12345678901234567890".
        value is Number -> this.value(value.toString())

        value is JSONObject -> {
            beginObject()
            val keys = value.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                name(key)
                // Recursion depth equals the nesting depth of the value.
                writeJson(value.get(key))
            }
            endObject()
        }

        value is JSONArray -> {
            beginArray()
            val length = value.length()
            for (i in 0 until length) writeJson(value.get(i))
            endArray()
        }

        else -> this.value(value.toString())
    }
}

// Writes [key] with an int value or JSON null.
fun JsonStreamWriter.writeNullableInt(key: String, v: Int?) {
    name(key)
    if (v != null) value(v.toLong()) else nullValue()
}

// Writes [key] with a boolean value or JSON null.
fun JsonStreamWriter.writeNullableBoolean(key: String, v: Boolean?) {
    name(key)
    if (v != null) value(v) else nullValue()
}
