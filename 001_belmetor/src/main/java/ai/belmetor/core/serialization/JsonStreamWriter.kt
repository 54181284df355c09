package ai.belmetor.core.serialization

import androidx.annotation.RestrictTo

import java.io.Writer

/**
 * Streaming JSON-writer abstraction.
 *
 * **Composite-first.** [value] overloads cover only the JSON-primitive
 * set (`String`, `Long`, `Boolean`, `Double`); containers are reached via
 * [beginObject] / [endObject] / [beginArray] / [endArray].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface JsonStreamWriter {
    /**
     * Begin a JSON object. Must be paired with a matching [endObject].
     */
    public fun beginObject(): JsonStreamWriter

    /**
     * End the current JSON object.
     */
    public fun endObject(): JsonStreamWriter

    /**
     * Begin a JSON array. Must be paired with a matching [endArray].
     */
    public fun beginArray(): JsonStreamWriter

    /**
     * End the current JSON array.
     */
    public fun endArray(): JsonStreamWriter

    /**
     * Emit a property name.
     */
    public fun name(name: String): JsonStreamWriter

    /**
     * Emit a `String` value; `null` is allowed.
     */
    public fun value(v: String?): JsonStreamWriter

    /**
     * Emit a `Long` number value.
     */
    public fun value(v: Long): JsonStreamWriter

    /**
     * Emit a `Boolean` value (`true` / `false`).
     */
    public fun value(v: Boolean): JsonStreamWriter

    /**
     * Emit a `Double` number value.
     */
    public fun value(v: Double): JsonStreamWriter

    /**
     * Emit the JSON `null` literal.
     */
    public fun nullValue(): JsonStreamWriter

    /**
     * Flush any pending buffered output to the underlying sink.
     */
    public fun flush()

    /**
     * Factory for [JsonStreamWriter] instances.
     */
    public fun interface Factory {
        // The returned writer emits into the given Writer, so call flush before reading what the
        // Writer holds.
        public fun create(writer: Writer): JsonStreamWriter
    }

    /**
     * Default factory — wraps the supplied [Writer] in a [JsonWriterStream].
     */
    public class Default : Factory {
        /**
         * The return type is narrowed to JsonWriterStream, which an override may do, so
         * callers holding Default get the concrete type without a cast.
         */
        override fun create(writer: Writer): JsonWriterStream = JsonWriterStream(writer)
    }
}
