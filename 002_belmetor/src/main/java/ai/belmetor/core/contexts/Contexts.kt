package ai.belmetor.core.contexts

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonStreamWriter
import org.json.JSONObject

/**
 * The `core`-owned context-block container: a domain-keyed map of values
 * (`domain -> JsonSerializable`). IMMUTABLE: `withDomain` returns a new
 * [Contexts]. Cross-domain accumulation and the concurrency live in
 * [ContextsManager]; this is the pure value snapshot.
 *
 * The four built-in domains (sdk / app / os / device) are realised by their
 * factories; any other domain is carried as a [ContextValue].
 */
class Contexts private constructor(private val domains: Map<String, JsonSerializable>) : JsonSerializable {

    /** The realised value for [domain], or null when absent. */
    fun get(domain: String): JsonSerializable? = domains[domain]

    /** A NEW [Contexts] with [domain] set to [value]. */
    fun withDomain(domain: String, value: JsonSerializable): Contexts =
        Contexts(domains + (domain to value))

    /** The set of domain names. */
    fun getDomainNames(): Set<String> = domains.keys

    /**
     * Render to `{ <domain>: <block> }` in sorted-domain order, delegating
     * each block to its own [JsonSerializable.serialize].
     */
    override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject()
        // Sorting makes the output independent of map insertion order, so the same snapshot always
        // renders the same.
        for (domain in domains.keys.sorted()) {
            writer.name(domain)
            // getValue cannot miss here because the key comes from the map's own key set.
            domains.getValue(domain).serialize(writer)
        }
        writer.endObject()
    }

    companion object {
        /**
         * One shared instance is enough because a Contexts is never mutated.
         */
        private val EMPTY = Contexts(emptyMap())

        /** The empty [Contexts]. */
        fun empty(): Contexts = EMPTY

        /**
         * Realises a JSON object (`{ <domain>: <block> }`) into a [Contexts].
         * sdk/app/os/device objects use the structured factories; any other
         * object is carried as a generic value; a non-object block is kept when
         * [ContextValue] can represent it, otherwise it is skipped with a
         * diagnostics record.
         */
        fun fromJson(root: JSONObject, logger: ILogger, diagnostics: DiagnosticsRecorder): Contexts {
            // Each withDomain copies the map, so loading n domains makes n copies.
            var contexts = empty()
            val keys = root.keys()
            while (keys.hasNext()) {
                val domain = keys.next()
                val value = root.opt(domain)
                if (value is JSONObject) {
                    // The built-in factories are used only when the block is a JSON object. A
                    // non-object under "sdk" or similar falls through to the array path below.
                    val realised = when (domain) {
                        "sdk" -> SdkInfo.fromJson(value)
                        "app" -> AppContext.fromJson(value)
                        "os" -> OsInfo.fromJson(value)
                        "device" -> DeviceInfo.fromJson(value)
                        else -> ContextValueSerializable(ContextValue.JsonObjectValue(value))
                    }
                    // JSONObject keys are unique, so each domain is set at most once here.
                    contexts = contexts.withDomain(domain, realised)
                } else {
                    // A null result means ContextValue cannot carry this value.
                    val arrayBlock = ContextValue.factory(value)
                    if (arrayBlock != null) {
                        contexts = contexts.withDomain(domain, ContextValueSerializable(arrayBlock))
                    } else {
                        // Only this domain is dropped; the remaining domains still load.
                        warn(logger, "LCQ-Core", "contexts", "fromJson skipped a non-structured block for a domain")
                        reportException(
                            diagnostics,
                            IllegalStateException("contexts block is neither object nor array"),
                            "contexts",
                            "from-json",
                        )
                    }
                }
            }
            return contexts
        }
    }
}
