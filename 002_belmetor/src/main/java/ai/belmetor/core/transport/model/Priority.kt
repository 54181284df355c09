package ai.belmetor.core.transport.model

/**
 * Envelope priority; unknown ids map to [NORMAL].
 */
internal enum class Priority(val id: Int) {
    LOW(0),
    NORMAL(1),
    HIGH(2),
    ;

    companion object {
        internal val byId: Map<Int, Priority> = entries.associateBy { it.id }

        /**
         * Any unmapped id, such as -1 or 3, yields NORMAL instead of throwing.
         */
        internal fun fromId(id: Int): Priority = byId[id] ?: NORMAL
    }
}
