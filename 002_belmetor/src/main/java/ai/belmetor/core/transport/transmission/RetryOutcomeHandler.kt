package ai.belmetor.core.transport.transmission

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.transport.model.flags.BitFlags
import ai.belmetor.core.transport.model.internal.EnvelopeId
import ai.belmetor.core.transport.model.internal.EnvelopeMetadata
import ai.belmetor.core.transport.model.internal.TransmittableEnvelope
import ai.belmetor.core.transport.nowMillis
import ai.belmetor.core.transport.queue.EnvelopeQueue

/**
 * Terminal [OutcomeHandler] that applies a [TransmissionResult] to the queue:
 * - Success: dependency-token resolution → `activateDependentsWithToken` → `remove`
 * - RateLimited `RETRY`: `delayForLimiting`, or a digest update plus delay when
 *   the response names a digest
 * - RateLimited `DROP_ONE` / `DROP_MANY`: permanent removal
 * - Ignored:
 *   - failure retries remaining: `delayForFailure`
 *   - retries exhausted: drop permanently
 * - NonRetryable: drop permanently
 */
internal class RetryOutcomeHandler(
    private val queue: EnvelopeQueue,
    private val rateLimitRegistry: RateLimiter,
    private val retryPolicy: RetryPolicy,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
    private val tokenExtractor: ResponseIdParser = ResponseIdParser(),
    /** Source of "now" for time-window math. */
    private val clock: Clock,
) : OutcomeHandler {
    // Log label of an envelope: its id and type.
    private fun EnvelopeMetadata.describe(): String =
        "$id (type=${type.asLabel()})"

    /**
     * Deadlines are absolute clock millis: now 10_000 plus a delay of 2_500 gives 12_500.
     */
    private fun timeAfter(delayMs: Long): Long = clock.nowMillis() + delayMs

    /**
     * Runs a best-effort queue-state mutation in which failure is non-fatal but
     * must still be observable: failures are logged and reported, never rethrown.
     */
    private fun runQueueMutation(
        action: String,
        block: () -> Unit,
    ) {
        // Exceptions are caught, so a failed mutation leaves the entry in whatever state the queue
        // kept. Only Exception is caught; other Throwables still propagate.
        try {
            block()
        } catch (failure: Exception) {
            // Queue-state mutation failure is non-fatal but the scheduling state
            // may be degraded — surface it on both channels.
            logger.error(
                "LCQ-Core",
                "transport",
                "Queue mutation '$action' did not complete; scheduling state may be degraded",
                failure,
            )
            diagnostics.reportException(failure, "transport", "best-effort-$action", 0)
        }
    }

    /**
     * Permanently removes a queued entry, cascading over its dependents when it
     * is a base id. Shared by non-retryable drops and the rate-limit drops.
     */
    private fun removePermanently(id: EnvelopeId) {
        // A base id takes its dependents with it. Any other id removes only its own entry.
        if (id.isBase) {
            queue.deleteWithDependents(id.value)
        } else {
            queue.remove(id.value)
        }
    }

    private fun handleAccepted(
        envelope: TransmittableEnvelope,
        responseBody: String?,
    ) {
        val meta = envelope.metadata
        val envId = meta.id

        // A derived id skips the dependency-token step and is simply removed.
        if (envId.isDerived) {
            queue.remove(envId.value)
            return
        }

        // Step 1: accepted — resolve the server token & activate dependents.
        if (BitFlags.has(meta.dependencyFlags, 1)) {
            val extractedToken = responseBody?.let { tokenExtractor.parseId(it) }
            if (extractedToken == null) {
                // Required token missing — drop dependents permanently so they
                // never get stuck waiting for a dependency that will never resolve.
                logger.warn(
                    "LCQ-Core",
                    "transport",
                    "Token extraction failed for ${meta.describe()}; dropping dependents",
                )
                diagnostics.logEvent("transport_token_extract_failed")
                diagnostics.reportException(
                    IllegalStateException(
                        "token extraction failed; dropping dependents of ${meta.describe()}",
                    ),
                    "transport",
                    "token-extract",
                    0,
                )
                // This removes the envelope itself as well, so the return skips the plain remove
                // below.
                queue.deleteWithDependents(envId.value)
                return
            }
            // Dependents get the token before the base entry leaves the queue in step 2.
            queue.activateDependentsWithToken(envId.value, extractedToken)
        }

        // Step 2: remove from queue.
        queue.remove(envId.value)
    }

    private fun retryLater(envelope: TransmittableEnvelope) {
        val meta = envelope.metadata
        val retriesSoFar = meta.failureRetryCount
        // The count so far drives both the retry decision and the backoff length. The retry count
        // is not changed here.
        if (retryPolicy.shouldRetry(retriesSoFar)) {
            val delayMs = retryPolicy.backoffMillis(retriesSoFar)
            runQueueMutation("${meta.id} retry delay") {
                queue.delayForFailure(meta.id.value, timeAfter(delayMs))
            }
        } else {
            logger.error(
                "LCQ-Core",
                "transport",
                "Dropping ${meta.describe()}: max retries exhausted (failureRetryCount=${meta.failureRetryCount})",
            )
            diagnostics.logEvent("transport_drop_exhausted")
            diagnostics.reportException(
                IllegalStateException("transport drop: max retries exhausted for ${meta.describe()}"),
                "transport",
                "retry-exhausted",
                0,
            )
            // Exhausted base ids cascade to their dependents like any other permanent drop.
            dropEnvelope(envelope)
        }
    }

    private fun dropRejected(
        envelope: TransmittableEnvelope,
        statusCode: Int,
    ) {
        val meta = envelope.metadata
        // Both branches drop. 413 differs only in being logged as a warning instead of an error.
        if (statusCode == 413) {
            logger.warn(
                "LCQ-Core",
                "transport",
                "Dropping ${meta.describe()}: non-retryable 413",
            )
            diagnostics.logEvent("transport_drop_413")
        } else {
            logger.error(
                "LCQ-Core",
                "transport",
                "Dropping ${meta.describe()}: non-retryable $statusCode",
            )
            diagnostics.logEvent("transport_drop_4xx")
        }
        dropEnvelope(envelope)
    }

    private fun dropEnvelope(envelope: TransmittableEnvelope) {
        removePermanently(envelope.metadata.id)
    }

    private fun applyRateLimit(
        envelope: TransmittableEnvelope,
        periodSeconds: Int,
        policy: RateLimitPolicy,
        onlyDigest: String?,
    ) {
        val meta = envelope.metadata
        when (policy) {
            RateLimitPolicy.RETRY -> {
                // The digest path neither clamps the period nor registers a type-wide limit. A
                // period of 0 sets the delay to now.
                if (onlyDigest != null) {
                    // Per-envelope digest path: keep the envelope, store the
                    // digest and arm its own delay.
                    val until = timeAfter(periodSeconds * 1_000L)
                    runQueueMutation("${meta.id} partial-429 digest + delay") {
                        val updated =
                            queue.update(meta.id.value, {
                                it.withLimitingRetryDelay(until)
                            }) { envelopeState ->
                                envelopeState.copy(onlyDigest = onlyDigest)
                            }
                        // Nothing is saved when update returns null.
                        updated?.let(queue::requeue)
                    }
                    return
                }
                // A RETRY window lasts at least one second.
                val effectivePeriodSeconds = periodSeconds.coerceAtLeast(1)
                val until = timeAfter(effectivePeriodSeconds * 1_000L)
                // Register server-driven rate limit for this endpoint.
                rateLimitRegistry.applyLimit(
                    meta.type,
                    effectivePeriodSeconds,
                    RateLimitPolicy.RETRY,
                )
                // Delay this envelope until the rate-limit window expires.
                runQueueMutation("${meta.id} RETRY delay") {
                    queue.delayForLimiting(meta.id.value, until)
                }
            }

            RateLimitPolicy.DROP_ONE -> {
                logger.info(
                    "LCQ-Core",
                    "transport",
                    "Dropping ${meta.describe()}: BE per-envelope drop (DROP_ONE policy)",
                )
                // Permanently remove this envelope from the queue.
                removePermanently(meta.id)
            }

            // The period is passed on unclamped here, unlike in RETRY.
            RateLimitPolicy.DROP_MANY -> {
                logger.info(
                    "LCQ-Core",
                    "transport",
                    "Dropping ${meta.describe()}: DROP_MANY window started (${periodSeconds}s)",
                )
                // Register a global block for this endpoint, then drop this envelope.
                rateLimitRegistry.applyLimit(
                    meta.type,
                    periodSeconds,
                    RateLimitPolicy.DROP_MANY,
                )
                removePermanently(meta.id)
            }
        }
    }

    override fun handle(
        envelope: TransmittableEnvelope,
        outcome: TransmissionResult
    ) {
        when (outcome) {
            is TransmissionResult.Success -> handleAccepted(envelope, outcome.responseBody)
            is TransmissionResult.RateLimited -> applyRateLimit(
                envelope,
                outcome.periodSeconds,
                outcome.policy,
                outcome.onlyDigest,
            )

            is TransmissionResult.Ignored -> retryLater(envelope)
            is TransmissionResult.NonRetryable -> dropRejected(
                envelope,
                outcome.statusCode
            )
        }
    }
}
