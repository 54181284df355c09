/*
 * Adapts android.util.JsonWriter to JsonStreamWriter: each call forwards to the wrapped writer and
 * returns this so calls can chain. Nesting and name/value ordering are enforced by JsonWriter,
 * which throws IllegalStateException on misuse. flush forwards to JsonWriter, which flushes the
 * backing Writer; nothing here closes it.
 */
package ai.belmetor.core.serialization

import android.util.JsonWriter
import java.io.Writer

class JsonWriterStream(backing: Writer) : JsonStreamWriter {
    private val writer = JsonWriter(backing)

    override fun beginObject(): JsonStreamWriter {
        writer.beginObject()
        return this
    }

    override fun endObject(): JsonStreamWriter {
        writer.endObject()
        return this
    }

    override fun beginArray(): JsonStreamWriter {
        writer.beginArray()
        return this
    }

    override fun endArray(): JsonStreamWriter {
        writer.endArray()
        return this
    }

    override fun name(name: String): JsonStreamWriter {
        writer.name(name)
        return this
    }

    override fun value(v: String?): JsonStreamWriter {
        writer.value(v)
        return this
    }

    override fun value(v: Long): JsonStreamWriter {
        writer.value(v)
        return this
    }

    override fun value(v: Boolean): JsonStreamWriter {
        writer.value(v)
        return this
    }

    /**
     * JsonWriter rejects NaN and infinite values with IllegalArgumentException unless it is
     * lenient, and it is never made lenient here.
     */
    override fun value(v: Double): JsonStreamWriter {
        writer.value(v)
        return this
    }

    override fun nullValue(): JsonStreamWriter {
        writer.nullValue()
        return this
    }

    override fun flush() {
        writer.flush()
    }
}
