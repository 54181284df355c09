/*
 * Runs a single daemon thread that repeatedly takes the next envelope from the EnvelopeSource,
 * turns it into an HTTP request, sends it, and reports the response or the thrown exception back
 * to that source. start and stop flip a shared running flag, and the loop ends once the flag is
 * cleared or the thread is interrupted. Each send runs inside a diagnostics trace, and other
 * exceptions in the loop are logged, reported and skipped.
 */
package ai.belmetor.core.transport.transmission

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.transport.http.HttpClient
import ai.belmetor.core.transport.http.TransportRequest
import ai.belmetor.core.transport.model.internal.TransmittableEnvelope
import java.util.concurrent.atomic.AtomicBoolean

internal class EnvelopeTransmitter(
    private val httpClient: HttpClient,
    private val policy: EnvelopeSource,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) {
    private val running = AtomicBoolean(false)
    private var transmitterThread: Thread? = null

    fun start() {
        // Only a call that flips the flag from false to true creates a thread, so repeated start
        // calls do nothing.
        if (!running.compareAndSet(false, true)) return
        transmitterThread =
            Thread(::transmitLoop, "EnvelopeTransmitter").apply {
                isDaemon = true
                start()
            }
    }

    fun stop(timeoutMs: Long = 5000) {
        if (!running.compareAndSet(true, false)) return
        // Interrupting wakes a thread that is waiting in an interruptible call; join waits at most
        // timeoutMs, so the thread may still be finishing when stop returns.
        transmitterThread?.let { thread ->
            thread.interrupt()
            try {
                thread.join(timeoutMs)
            } catch (_: InterruptedException) {
                // Restores the caller's interrupt flag, which the caught exception cleared.
                Thread.currentThread().interrupt()
            }
        }
        transmitterThread = null
    }

    private fun transmitLoop() {
        while (!Thread.currentThread().isInterrupted && running.get()) {
            try {
                transmitEnvelope(policy.nextEnvelope())
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            } catch (t: Exception) {
                logger.error(LOG_TAG_CORE, LOG_PART_TRANSPORT, "Unexpected exception in transmission loop", t)
                diagnostics.reportException(
                    throwable = t,
                    area = LOG_PART_TRANSPORT,
                    operation = "run-transmission-loop",
                    priority = 1,
                )
            }
        }
    }

    private fun transmitEnvelope(envelope: TransmittableEnvelope) {
        val trace = diagnostics.startTrace("phx-transport-transmit")
        try {
            // Thrown exceptions route to onFailure for queue-policy handling.
            try {
                val request = buildRequest(envelope)
                val response = httpClient.send(request)
                policy.onResponse(envelope, response)
            } catch (_: InterruptedException) {
                // An interruption skips onFailure, and the restored flag makes the loop condition
                // end the thread.
                Thread.currentThread().interrupt()
            } catch (e: Exception) {
                policy.onFailure(envelope, e)
            }
        } finally {
            trace.end()
        }
    }

    /**
     * The two optional headers are added only when their tail values are non-null; the body is a
     * reference to payload.open, so the payload is opened only when the client calls it.
     */
    fun buildRequest(envelope: TransmittableEnvelope): TransportRequest {
        val endpoint = envelope.metadata.type.endpoint

        val headers =
            buildMap {
                put("IBG-TYPE", envelope.metadata.type.wireValue)
                put("IBG-IDEMPOTENCY-KEY", envelope.tail.idempotencyKey)
                put("IBG-RETRY-COUNT", envelope.metadata.limitingRetryCount.toString())
                put("IBG-SUB-TYPES", envelope.tail.subTypes)
                envelope.tail.token?.let { put("IBG-CORRELATION-ID", it) }
                envelope.tail.onlyDigest?.let { put("IBG-ONLY-DIGEST", it) }
            }

        return TransportRequest(
            endpoint = endpoint,
            headers = headers,
            bodyStream = envelope.payload::open,
            context = envelope.tail.context,
        )
    }

    companion object {
        private const val LOG_TAG_CORE = "LCQ-Core"
        private const val LOG_PART_TRANSPORT = "transport"
    }
}
