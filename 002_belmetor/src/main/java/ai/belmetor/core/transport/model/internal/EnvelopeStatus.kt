/*
 * Maps each envelope status to a stable integer id and back.
 */
package ai.belmetor.core.transport.model.internal

internal enum class EnvelopeStatus(val id: Int) {
    PENDING_PRIMARY(0),
    QUEUED(1),
    DELAYED(2);

    companion object {
        private val byId = values().associateBy(EnvelopeStatus::id)

        /**
         * An id with no entry, such as 3, throws IllegalArgumentException.
         */
        fun fromId(id: Int): EnvelopeStatus {
            return requireNotNull(byId[id]) { "Unknown EnvelopeStatus id=$id" }
        }
    }
}
