/*
 * Lists the kinds of part an envelope item can carry, each pairing a private numeric id with the
 * string written on the wire.
 */
package ai.belmetor.core.transport.model

/**
 * Part kind of an envelope item, with its numeric id and wire value.
 */
@Suppress("MagicNumber")
internal enum class ItemType(private val id: Int, val wireValue: String) {
    CONTEXT(1, "context"),
    AUXILIARY(2, "auxiliary"),
    TOMBSTONE_LOGS(3, "tombstone-logs"),
    LIVE_LOGS(4, "live-logs"),
    APM(5, "apm"),
    MULTI_PURPOSE(6, "multi-purpose"),
    LIVE_SCREENSHOTS(7, "live-screenshots"),
    TOMBSTONE_SCREENSHOTS(8, "tombstone-screenshots"),
    SIGNALS(9, "signals"),
    CRASH(10, "crash"),
    STACKTRACE(11, "stacktrace"),
    SESSION(12, "session-end"),
    ;

    companion object {
        /**
         * Keyed by id. If two entries ever shared an id, associateBy would keep only the last one.
         */
        private val byId: Map<Int, ItemType> = values().associateBy { it.id }
    }
}
