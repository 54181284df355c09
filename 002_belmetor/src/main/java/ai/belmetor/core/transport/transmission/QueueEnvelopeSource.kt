package ai.belmetor.core.transport.transmission

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.transport.http.HttpException
import ai.belmetor.core.transport.http.TransportResponse
import ai.belmetor.core.transport.model.internal.TransmittableEnvelope
import ai.belmetor.core.transport.queue.EnvelopeQueue
import java.io.IOException

/**
 * [EnvelopeSource] that pulls the next entry from the shared
 * [EnvelopeQueue][ai.belmetor.core.transport.queue.EnvelopeQueue] via
 * [take][ai.belmetor.core.transport.queue.EnvelopeQueue.take]
 * and routes its outcome to the classifier + outcome handler.
 *
 * The rate-limit check happens at ACQUISITION, BEFORE the body load, so a limited
 * entry is never handed to the network or loaded:
 * - No active rate limit → load and send.
 * - `RETRY` limit → `delay(id, limit.until)` + next.
 * - `DROP_MANY` limit → `deleteWithDependents(id)` + next.
 * - `DROP_ONE` must never be registered as a [RateLimiter] limit; meeting one
 *   throws [IllegalStateException].
 *
 * When [find][ai.belmetor.core.transport.queue.EnvelopeQueue.find] throws
 * [java.io.IOException], the entry is quarantined (removed) so the queue does
 * not get stuck on it.
 */
internal class QueueEnvelopeSource(
    private val queue: EnvelopeQueue,
    private val rateLimitRegistry: RateLimiter,
    private val responseClassifier: ResponseClassifier,
    private val outcomeHandler: OutcomeHandler,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : EnvelopeSource {
    // Each iteration reads only the routing view of the next entry; the body is
    // loaded only when no rate limit applies to its type.
    override fun nextEnvelope(): TransmittableEnvelope {
        // The loop returns only a loaded envelope. Limited or unreadable entries are consumed and
        // the next one is acquired.
        while (true) {
            val entry = queue.take()
            // Rate-limit check on the routing view, so a limited entry never has
            // its body loaded.
            val limit = rateLimitRegistry.activeLimitFor(entry.type)
            if (limit == null) {
                try {
                    // Only IOException is quarantined; any other load failure propagates out of
                    // nextEnvelope.
                    return queue.find(entry.id)
                } catch (failure: IOException) {
                    // An entry whose body can't be loaded can never be sent.
                    // Quarantine (drop) it so the loop keeps draining the queue
                    // instead of failing on the same entry forever, and report it.
                    logger.error(
                        "LCQ-Core",
                        "transport",
                        "Quarantining unreadable envelope ${entry.id}",
                        failure,
                    )
                    diagnostics.reportException(failure, "transport", "load-quarantine", 1)
                    diagnostics.logEvent("transport_quarantine_load")
                    // Only this entry is removed; its dependents stay queued.
                    queue.remove(entry.id)
                    continue
                }
            }
            // limit is non-null from here on. RETRY pushes the entry to the limit's end time
            // without loading its body.
            when (limit.policy) {
                // DROP_MANY: the entry and its dependents are removed.
                RateLimitPolicy.DROP_MANY -> {
                    logger.info(
                        "LCQ-Core",
                        "transport",
                        "Dropping envelope ${entry.id} at acquisition edge (DROP_MANY window active)",
                    )
                    // Dependents go too, since they can't be sent without this entry.
                    queue.deleteWithDependents(entry.id)
                }

                // RETRY: delay the entry until the limit's re-fetch time.
                RateLimitPolicy.RETRY -> queue.delay(entry.id, limit.until)

                RateLimitPolicy.DROP_ONE -> {
                    // error() throws IllegalStateException and ends nextEnvelope; nothing is
                    // removed or delayed.
                    error("DROP_ONE must not be registered — registry invariant violated")
                }
            }
        }
    }

    override fun onResponse(
        envelope: TransmittableEnvelope,
        response: TransportResponse,
    ) {
        val outcome = responseClassifier.classify(response)
        outcomeHandler.handle(envelope, outcome)
    }

    override fun onFailure(
        envelope: TransmittableEnvelope,
        exception: Throwable,
    ) {
        // Any other throwable becomes NonRetryable(0), which the handler logs as "non-retryable 0"
        // and drops permanently.
        val outcome =
            when (exception) {
                is HttpException, is IOException -> TransmissionResult.Ignored
                else -> TransmissionResult.NonRetryable(0)
            }
        outcomeHandler.handle(envelope, outcome)
    }
}
