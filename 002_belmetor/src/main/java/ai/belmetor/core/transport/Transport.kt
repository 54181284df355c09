/*
 * Declares the transport contract of enqueue, start and shutdown, plus a factory for building
 * implementations. DefaultTransportFactory wires the default graph: a file cache in an outbox
 * directory under baseDir, an OutboxQueue over that cache capped at config.maxOutboxEntries, one
 * RateLimiter, and a retry strategy built from the config. The outcome handler and the envelope
 * source both receive the same queue and RateLimiter, so they work on the same pending envelopes
 * and the same rate-limit state. The EnvelopeTransmitter sends through httpClient and takes the
 * source as its policy, and the finished graph is returned inside a QueuedTransport.
 */
package ai.belmetor.core.transport

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.transport.cache.FileEnvelopeCache
import ai.belmetor.core.transport.http.HttpClient
import ai.belmetor.core.transport.model.Envelope
import ai.belmetor.core.transport.queue.OutboxQueue
import ai.belmetor.core.transport.transmission.ConfigRetryStrategy
import ai.belmetor.core.transport.transmission.EnvelopeTransmitter
import ai.belmetor.core.transport.transmission.HttpResponseClassifier
import ai.belmetor.core.transport.transmission.QueueEnvelopeSource
import ai.belmetor.core.transport.transmission.RateLimiter
import ai.belmetor.core.transport.transmission.RetryOutcomeHandler
import java.io.File

internal interface Transport {
    public fun enqueue(envelope: Envelope)

    public fun start()

    public fun shutdown()

    /** Factory that builds a [Transport]. */
    public fun interface TransportFactory {
        public fun create(
            baseDir: File,
            httpClient: HttpClient,
            logger: ILogger,
            diagnostics: DiagnosticsRecorder,
            clock: Clock,
            config: TransportConfig,
        ): Transport
    }

    /** Default [TransportFactory]. Builds the full Transport graph. */
    public class DefaultTransportFactory : TransportFactory {
        override fun create(
            baseDir: File,
            httpClient: HttpClient,
            logger: ILogger,
            diagnostics: DiagnosticsRecorder,
            clock: Clock,
            config: TransportConfig,
        ): Transport {
            // Creates the directory, with any missing parent directories, before the cache is
            // built over it.
            val cacheDir = File(baseDir, "outbox").apply { mkdirs() }
            val cache = FileEnvelopeCache(cacheDir, logger = logger, diagnostics = diagnostics)
            val queue = OutboxQueue(
                cache = cache,
                logger = logger,
                diagnostics = diagnostics,
                clock = clock,
                maxOutboxEntries = config.maxOutboxEntries,
            )
            // This one instance is passed to both the outcome handler and the source as their
            // rate-limit registry.
            val rateLimiter = RateLimiter(clock = clock)
            val strategy = ConfigRetryStrategy(config)
            val outcomeHandler = RetryOutcomeHandler(
                queue = queue,
                rateLimitRegistry = rateLimiter,
                retryPolicy = strategy,
                logger = logger,
                diagnostics = diagnostics,
                clock = clock,
            )
            val source = QueueEnvelopeSource(
                queue = queue,
                rateLimitRegistry = rateLimiter,
                responseClassifier = HttpResponseClassifier(config.defaultRateLimitSeconds.toInt()),
                outcomeHandler = outcomeHandler,
                logger = logger,
                diagnostics = diagnostics,
            )
            val transmitter = EnvelopeTransmitter(
                httpClient = httpClient,
                policy = source,
                logger = logger,
                diagnostics = diagnostics,
            )
            // Nothing is sent yet. QueuedTransport.start first recovers the queue and then starts
            // the transmitter.
            return QueuedTransport(queue = queue, transmitter = transmitter)
        }
    }
}
