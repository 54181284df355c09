package ai.belmetor.core.transport.transmission

import ai.belmetor.core.transport.model.internal.EnvelopeId
import ai.belmetor.core.transport.model.internal.EnvelopeStatus
import ai.belmetor.core.transport.queue.EnvelopeQueue

/** Delay the envelope with [id] until [until]. */
internal fun EnvelopeQueue.delay(
    id: String,
    until: Long,
) {
    // The result is saved only when update returns non-null, so a null result writes nothing.
    update(id, { it.delayed(until) })?.let(::requeue)
}

/** Advance retry schedule for failure backoff. */
internal fun EnvelopeQueue.delayForFailure(
    id: String,
    until: Long,
) {
    // Same save-on-non-null rule as delay, applied to the failure backoff schedule.
    update(id, { it.withFailureRetryDelay(until) })?.let(::requeue)
}

/** Advance retry schedule for limiting backoff. */
internal fun EnvelopeQueue.delayForLimiting(
    id: String,
    until: Long,
) {
    // Same save-on-non-null rule, applied to the limiting backoff schedule.
    update(id, { it.withLimitingRetryDelay(until) })?.let(::requeue)
}

/**
 * Derived envelopes sharing this primary's base id.
 * O(N) over the queue.
 */
internal fun EnvelopeQueue.findDependents(primaryId: String): List<String> {
    // An unparseable primary id has no dependents, so deleteWithDependents then removes only the
    // primary.
    val base = EnvelopeId.parseOrNull(primaryId) ?: return emptyList()
    return snapshot().filter { id ->
        val parsed = EnvelopeId.parseOrNull(id)
        // Non-derived ids, including the primary itself, never match because isDerived must hold.
        parsed != null && parsed.isDerived && parsed.toBase() == base
    }
}

/** Delete the primary envelope and all of its derived dependents. */
internal fun EnvelopeQueue.deleteWithDependents(primaryId: String) {
    (listOf(primaryId) + findDependents(primaryId)).forEach(::remove)
}

/**
 * Promote primary's dependents to QUEUED and stamp the correlation token.
 */
internal fun EnvelopeQueue.activateDependentsWithToken(
    primaryId: String,
    token: String,
) {
    // Dependents are collected once up front, so ids added during the loop are not promoted.
    val dependents = findDependents(primaryId)
    dependents.forEach { updId ->
        update(updId, { it.withStatus(EnvelopeStatus.QUEUED) }) { it.copy(token = token) }?.let(::requeue)
    }
}
