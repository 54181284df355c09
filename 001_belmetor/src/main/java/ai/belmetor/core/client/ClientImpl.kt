/*
 * Turns captured events and session ends into transport envelopes, and sends drained data-hub
 * batches alongside them as BLOCK envelopes. captureTerminalEvent and captureSession run on the
 * caller's thread and return whether their main envelope was enqueued. captureEvent and
 * drainLiveData post work to dataExecutor and look up the current session only when that work
 * runs. An event capture enqueues its PRIMARY envelope first and a BLOCK only after that succeeds,
 * while a session capture enqueues the BLOCK first and SESSION_END last. Every entry point checks
 * the shared isShutdown flag, and failures are logged, reported to diagnostics and turned into
 * false or a no-op.
 */
package ai.belmetor.core.client

import ai.belmetor.core.contexts.ContextManager
import ai.belmetor.core.datahub.DataHub
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.core.session.SessionContext
import ai.belmetor.core.session.SessionContextProvider
import ai.belmetor.core.threading.ParallelDispatcher
import ai.belmetor.core.transport.Transport
import ai.belmetor.core.transport.model.Envelope
import ai.belmetor.core.transport.model.EnvelopeContext
import ai.belmetor.core.transport.model.EnvelopeType
import ai.belmetor.core.transport.model.Fence
import ai.belmetor.core.transport.model.FenceId
import ai.belmetor.core.transport.model.IdempotencyKey
import ai.belmetor.core.transport.model.ItemType
import ai.belmetor.core.transport.model.Priority

import java.util.concurrent.atomic.AtomicBoolean

/**
 * [Client] implementation that builds envelopes for captured events and sessions and hands them,
 * together with drained block data, to the transport. Unexpected exceptions are logged and
 * reported instead of reaching the caller.
 */
internal class ClientImpl constructor(
    private val transport: Transport,
    private val dataHub: DataHub,
    private val sessionContextProvider: SessionContextProvider,
    private val contextsHub: ContextManager,
    private val dataExecutor: ParallelDispatcher,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
    private val jsonWriterFactory: JsonStreamWriter.Factory = JsonStreamWriter.Default(),
    private val traceResolver: TraceResolver = TraceResolver(logger, diagnostics),
) : Client {

    /**
     * Shared by all entry points and the executor tasks. It starts false and is only ever set to
     * true, by shutdown, and is never reset.
     */
    private val isShutdown = AtomicBoolean(false)

    /**
     * Synchronous capture step: resolves the trace, builds and enqueues the PRIMARY envelope
     * and then the BLOCK envelope for the block scope.
     * Returns `true` iff the PRIMARY enqueue succeeded.
     */
    private fun doCapture(event: Event, context: SessionContext): Boolean {
        // The trace is ended in the finally block, so every early return false below still closes
        // it.
        val trace = diagnostics.startTrace("phx-client-capture")
        try {
            // The session is added under the "session" domain. The same contexts feed both the
            // PRIMARY envelope and, through envCtx, the BLOCK envelope, so both carry matching
            // context.
            val contexts = contextsHub.getContext().withDomain("session", context)
            val envCtx = envelopeContextOf(contexts)
            val keys = try {
                // For events, the event id and the session id form the composite key, with
                // isFenceMaster false. captureSession instead passes the session id twice with
                // isFenceMaster true.
                envelopeKeysOrThrow(event.id.hex, context.sessionId.hex, isFenceMaster = false)
            }
            catch (e: IllegalArgumentException) {
                // Invalid composite key: discard the event and report it.
                error(logger, "LCQ-Core", "client", "Envelope keys invalid — discarding event ${event.id}", e)
                diagnostics.reportException(e, "client", "event-keys-invalid", 1)
                return false
            }
            val traceResolution = try {
                // Runs after key validation, so an event with invalid keys never reaches the
                // resolver.
                traceResolver.resolve(event)
            }
            catch (e: TraceExpectedMissingException) {
                error(logger, "LCQ-Core", "client", "Trace expected but not received — discarding event ${event.id}")
                diagnostics.reportException(e, "client", "trace-expected-missing", 1)
                return false
            }

            val primaryEnvelope = buildEnvelope(
                jsonWriterFactory = jsonWriterFactory,
                type = mapEventType(event.eventType),
                contexts = contexts,
                body = EnvelopeBody(ItemType.CRASH, event),
                keys = keys,
                priority = Priority.HIGH,
                trace = traceResolution
            )
            // When the PRIMARY enqueue fails, the block scope is not drained and its data stays in
            // the hub for a later drain.
            if (!enqueuePrimary(primaryEnvelope)) return false
            // The bitwise or of 1 and 3 is 3, so the combined scope passed here equals
            // BLOCK_SCOPE. The outcome of the block enqueue does not affect the true returned
            // below.
            enqueueBlock(LIVE_ONLY_SCOPE or BLOCK_SCOPE, envCtx, keys.fence)
            return true
        }
        finally {
            trace.end()
        }
    }

    /**
     * Enqueues the PRIMARY envelope. Returns `true` on success.
     * A [TraceStreamFailedException] discards the event without a fallback.
     */
    private fun enqueuePrimary(envelope: Envelope): Boolean = try {
        // TraceStreamFailedException is caught first so that it gets its own report key. Any other
        // Exception is reported as a generic primary failure, and both cases return false.
        transport.enqueue(envelope)
        true
    }
    catch (e: TraceStreamFailedException) {
        error(logger, "LCQ-Core", "client", "Trace stream failed mid-enqueue — discarding event (no crash-alone fallback)", e)
        diagnostics.reportException(e, "client", "trace-stream-failed", 1)
        false
    }
    catch (e: Exception) {
        error(logger, "LCQ-Core", "client", "Primary envelope enqueue failed", e)
        diagnostics.reportException(e, "client", "primary-enqueue-failed", 1)
        false
    }

    /**
     * Enqueues the SESSION_END envelope. Returns `true` on success; a failed enqueue is logged
     * and reported instead of escaping to the caller.
     */
    private fun enqueueSessionEnd(envelope: Envelope): Boolean = try {
        transport.enqueue(envelope)
        true
    }
    catch (e: Exception) {
        error(logger, "LCQ-Core", "client", "SESSION_END envelope enqueue failed", e)
        diagnostics.reportException(e, "client", "session-end-enqueue-failed", 1)
        false
    }

    /**
     * Drains [scope] from the data hub and enqueues it as a BLOCK envelope keyed by the batch id.
     * Skipped when the hub holds no data for the scope. The batch is committed only after a
     * successful enqueue; failures are logged and reported.
     */
    private fun enqueueBlock(scope: Int, envCtx: EnvelopeContext, fence: Fence?) {
        // The pre-check avoids drawing a batch when the hub is empty for this scope. If the drain
        // later yields nothing, that is handled by the ZeroSegmentDrainException branch.
        if (!dataHub.hasBatch(scope)) {
            debug(logger, "LCQ-Core", "client", "DataHub empty for block scope — skipping block envelope")
            return
        }
        try {
            val batch = dataHub.getBatch(scope)
            // A batch id that is not a valid idempotency key skips the block.
            val blockKey = try {
                // The batch name becomes the block's idempotency key, so each batch maps to one
                // key independent of event or session keys.
                IdempotencyKey.create(batch.name)
            }
            catch (e: IllegalArgumentException) {
                error(logger, "LCQ-Core", "client", "Block batch id is not a valid idempotency key — skipping block")
                diagnostics.reportException(
                    IllegalStateException("Block BatchId failed idempotency-key validation"),
                    "client",
                    "block-key-malformed",
                    1
                )
                // Returning here leaves the drawn batch uncommitted, because commit is reached
                // only after a successful enqueue.
                return
            }
            val envelope = Envelope(
                type = EnvelopeType.BLOCK,
                writer = BlockBodyWriter(
                    ticket = batch,
                    logger = logger,
                    diagnostics = diagnostics
                ) ,
                context = envCtx,
                idempotencyKey = blockKey,
                dependents = null,
                priority = Priority.NORMAL,
                fence = fence
            )
            // If enqueue throws, control jumps to a catch branch and commit is skipped.
            transport.enqueue(envelope)
            // The commit comes after a successful enqueue. If transport.enqueue throws, the batch is
            // left uncommitted.
            batch.commit()
        }
        catch (e: ZeroSegmentDrainException) {
            // Zero-segment drain after the hasData pre-check; the drain is not re-attempted.
            warn(logger, "LCQ-Core", "client", "Drain emitted zero segments after hasData pre-check — block skipped")
        }
        catch (e: Exception) {
            // The data for the primary or session envelope has already been handled, so the
            // failure only degrades context. Callers such as doCapture still return their own
            // result.
            error(logger, "LCQ-Core", "client", "Block envelope enqueue failed — context degradation", e)
            diagnostics.reportException(
                e,
                "client",
                "block-enqueue-failed"
            )
        }
    }

    // ── Client interface ──────────────────────────────────────────────

    override fun captureTerminalEvent(event: Event, context: SessionContext): Boolean = try {
        // A call after shutdown returns false without touching the transport. The outer catch
        // turns any Throwable from doCapture into false as well, so nothing escapes to the caller.
        if (isShutdown.get()) {
            debug(logger, "LCQ-Core", "client", "captureTerminalEvent after shutdown — no-op")
            false
        }
        else {
            // Runs synchronously on the caller's thread, unlike captureEvent.
            doCapture(event, context)
        }
    }
    catch (t: Throwable) {
        error(logger, "LCQ-Core", "client", "Unexpected exception in captureTerminalEvent", t)
        diagnostics.reportException(t, "client", "capture-unexpected", 1)
        false
    }

    override fun captureEvent(event: Event): Unit {
        // The shutdown flag and the current session are read only when the task runs. An event
        // queued before shutdown but run after it is therefore dropped.
        dataExecutor.execute {
            try {
                if (isShutdown.get()) {
                    debug(logger, "LCQ-Core", "client", "captureEvent after shutdown — no-op")
                    return@execute
                }
                // A null session means no envelope can be keyed, so the event is dropped rather
                // than held.
                val context = sessionContextProvider.current()
                if (context == null) {
                    debug(logger, "LCQ-Core", "client", "captureEvent with no current session — dropping ${event.id}")
                    return@execute
                }
                // The Boolean result is discarded, because captureEvent has no return value.
                // Failures appear only in logs and diagnostics.
                doCapture(event, context)
            }
            catch (t: Throwable) {
                error(logger, "LCQ-Core", "client", "Unexpected exception in captureEvent", t)
                diagnostics.reportException(t, "client", "capture-event-unexpected", 1)
            }
        }
    }

    override fun captureSession(event: SessionEvent, context: SessionContext): Boolean {
        // The trace starts before the shutdown check, so calls made after shutdown are still
        // traced and ended in finally.
        val trace = diagnostics.startTrace("phx-client-session-capture")
        try {
            if (isShutdown.get()) {
                debug(logger, "LCQ-Core", "client", "captureSession after shutdown — no-op")
                return false
            }
            val contexts = contextsHub.getContext().withDomain("session", context)
            val keys = try {
                // The session id serves as both identifiers, with isFenceMaster true, which marks
                // this envelope as the fence master.
                envelopeKeysOrThrow(context.sessionId.hex, context.sessionId.hex, isFenceMaster = true)
            }
            catch (e: IllegalArgumentException) {
                // Invalid composite key: discard the session and report it.
                error(logger, "LCQ-Core", "client", "Envelope keys invalid — discarding session ${context.sessionId.hex}", e)
                diagnostics.reportException(e, "client", "session-keys-invalid", 1)
                return false
            }

            // The live-only block is enqueued before SESSION_END and reuses the session keys'
            // fence id, with the flag set to false. A block failure is handled inside enqueueBlock
            // and does not stop the SESSION_END enqueue.
            enqueueBlock(LIVE_ONLY_SCOPE, envelopeContextOf(contexts), Fence(keys.fence.id, false))

            val sessionEndEnvelope = buildEnvelope(
                jsonWriterFactory = jsonWriterFactory,
                type = EnvelopeType.SESSION_END,
                contexts = contexts,
                body = EnvelopeBody(ItemType.SESSION, event),
                keys = keys,
                priority = Priority.HIGH
            )
            // The result depends only on the SESSION_END enqueue. The block outcome above never
            // changes it.
            if (!enqueueSessionEnd(sessionEndEnvelope)) return false
            return true
        }
        catch (e: Throwable) {
            error(logger, "LCQ-Core", "client", "Unexpected exception in captureSession", e)
            diagnostics.reportException(e, "client", "session-capture-unexpected", 1)
            return false
        }
        finally {
            trace.end()
        }
    }

    override fun drainLiveData() {
        // Posted asynchronously like captureEvent. The live scope is drained only while a session
        // is current.
        dataExecutor.execute {
            try {
                if (isShutdown.get()) {
                    debug(logger, "LCQ-Core", "client", "drainLiveData after shutdown — no-op")
                    return@execute
                }
                val context = sessionContextProvider.current()
                if (context == null) {
                    debug(logger, "LCQ-Core", "client", "drainLiveData with no current session — skipping live drain")
                    return@execute
                }
                val contexts = contextsHub.getContext().withDomain("session", context)
                // The fence id is parsed from the session id hex. A parse failure is caught by the
                // Throwable handler below and reported as an unexpected live-drain error.
                enqueueBlock(LIVE_ONLY_SCOPE, envelopeContextOf(contexts), Fence(FenceId.parse(context.sessionId.hex), false))
            }
            catch (t: Throwable) {
                error(logger, "LCQ-Core", "client", "Unexpected exception in drainLiveData", t)
                diagnostics.reportException(t, "client", "live-drain-unexpected", 1)
            }
        }
    }

    override fun shutdown() {
        // compareAndSet lets only the first caller shut down the transport, so repeated or
        // concurrent calls stop it once.
        if (isShutdown.compareAndSet(false, true)) {
            transport.shutdown()
            debug(logger, "LCQ-Core", "client", "Client shutdown")
        }
    }

    /**
     * These scope values are passed to dataHub.hasBatch and getBatch. The event path combines them
     * with a bitwise or.
     */
    private companion object {
        /** Live-only drain scope. */
        const val LIVE_ONLY_SCOPE = 1
        /** Block drain scope. */
        const val BLOCK_SCOPE = 3
    }
}
