/*
 * Enumerates envelope kinds, each pairing a stable numeric id with its wire value and the endpoint
 * path it is posted to. Several kinds share one endpoint, so the wire value, not the path, tells
 * them apart. fromId turns a stored id back into a type through the byId lookup.
 */
package ai.belmetor.core.transport.model

/**
 * Envelope kind: its numeric id, wire value and the endpoint it is posted to.
 */
internal enum class EnvelopeType(val id: Int, val wireValue: String, val endpoint: String) {
    BUG(1, "bug", "/api/sdk/v4/bugs"),
    BUG_ATTACHMENTS(2, "bug-attachments", "/api/sdk/v4/bugs"),
    BUG_AUXILIARY(3, "bug-auxiliary", "/api/sdk/v4/bugs"),
    CRASH_FATAL(4, "crash", "/api/sdk/v4/crashes"),
    CRASH_NON_FATAL(5, "crash/non-fatal", "/api/sdk/v4/crashes"),
    CRASH_ANR(6, "crash/anr", "/api/sdk/v4/crashes"),
    CRASH_OOM(7, "crash/oom", "/api/sdk/v4/crashes"),
    CRASH_FATAL_UI_HANG(8, "crash/fatal-ui-hang", "/api/sdk/v4/crashes"),
    CRASH_CPP(9, "crash/cpp", "/api/sdk/v4/crashes"),
    CRASH_NDK(10, "crash/ndk", "/api/sdk/v4/crashes"),
    CRASH_ANDROID_FATAL_HANG(11, "crash/android-fatal-hang", "/api/sdk/v4/crashes"),
    CRASH_USER_TERMINATION(12, "crash/user-termination", "/api/sdk/v4/crashes"),
    CRASH_ANDROID_USER_TERMINATION(13, "crash/android-user-termination", "/api/sdk/v4/crashes"),
    CRASH_ATTACHMENTS(14, "crash-attachments", "/api/sdk/v4/crashes"),
    CRASH_AUXILIARY(15, "crash-auxiliary", "/api/sdk/v4/crashes"),
    BLOCK(16, "block", "/api/sdk/v4/streaming"),
    SESSION_END(17, "session-end", "/api/sdk/v4/session_end"),
    ;

    /** Label of this type in log lines. */
    fun asLabel(): String = wireValue

    companion object {
        /**
         * Built once from entries. Ids must stay unique, because associateBy keeps only the last
         * entry for a repeated key.
         */
        internal val byId: Map<Int, EnvelopeType> = entries.associateBy { it.id }

        /**
         * Throws IllegalArgumentException for an id that no entry declares, such as 0 or 18.
         */
        internal fun fromId(id: Int): EnvelopeType =
            byId[id] ?: throw IllegalArgumentException("Unknown EnvelopeType id=$id")
    }
}
