/*
 * Holds an envelope's scheduling state as an immutable record, where each transition returns a
 * changed copy. Failures and limiting are counted separately, and both retry paths set DELAYED
 * along with a retryAfter time. The factory always starts with no retryAfter.
 */
package ai.belmetor.core.transport.model.internal

import ai.belmetor.core.transport.model.EnvelopeType
import ai.belmetor.core.transport.model.Fence
import ai.belmetor.core.transport.model.Priority

internal data class EnvelopeMetadata(
    val status: EnvelopeStatus,
    val failureRetryCount: Int,
    val limitingRetryCount: Int = 0,
    val retryAfter: Long? = null,
    val id: EnvelopeId,
    val type: EnvelopeType,
    val dependencyFlags: Int = 0,
    val priority: Priority = Priority.NORMAL,
    val fence: Fence? = null,
) {

    /**
     * Only status changes, so a stale retryAfter survives a move back to QUEUED.
     */
    fun withStatus(newStatus: EnvelopeStatus): EnvelopeMetadata = copy(status = newStatus)

    /**
     * Neither retry counter changes, unlike the two retry-delay methods.
     */
    fun delayed(retryAfter: Long): EnvelopeMetadata =
        copy(status = EnvelopeStatus.DELAYED, retryAfter = retryAfter)

    /**
     * A count of 2 becomes 3, and limitingRetryCount is left as is.
     */
    fun withFailureRetryDelay(retryAfter: Long): EnvelopeMetadata =
        copy(
            status = EnvelopeStatus.DELAYED,
            failureRetryCount = failureRetryCount.plus(1),
            retryAfter = retryAfter,
        )

    fun withLimitingRetryDelay(retryAfter: Long): EnvelopeMetadata =
        copy(
            status = EnvelopeStatus.DELAYED,
            limitingRetryCount = limitingRetryCount.plus(1),
            retryAfter = retryAfter,
        )

    companion object MetadataFactory {
        // Unlike the constructor, dependencyFlags has no default here, and retryAfter is forced to
        // null.
        fun create(
            status: EnvelopeStatus,
            type: EnvelopeType,
            id: EnvelopeId,
            dependencyFlags: Int,
            priority: Priority = Priority.NORMAL,
            failureRetryCount: Int = 0,
            limitingRetryCount: Int = 0,
            fence: Fence? = null,
        ): EnvelopeMetadata = EnvelopeMetadata(
            status = status,
            failureRetryCount = failureRetryCount,
            limitingRetryCount = limitingRetryCount,
            retryAfter = null,
            id = id,
            type = type,
            dependencyFlags = dependencyFlags,
            priority = priority,
            fence = fence,
        )
    }
}
