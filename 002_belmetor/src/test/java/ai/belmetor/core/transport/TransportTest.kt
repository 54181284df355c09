/*
 * Builds Transport the way SDK start does, with a NetworkMonitor, an online gate, a signed HTTP
 * client and the default factory, and runs it against BackendStandIn. Envelopes are first written
 * to the outbox directory and are only sent after start(). Each send outcome is recorded in the
 * outbox metadata, which FileEnvelopeCache reads back as retry counts. The tests cover sending,
 * backoff retries and the final drop, the rate-limit policies, recovery by a later transport over
 * the same outbox, and the offline wait. Time-driven steps advance the paused main clock with
 * idleMain.
 */
package ai.belmetor.core.transport

import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.networking.HttpClient.DefaultHttpClientFactory
import ai.belmetor.core.networking.OnlineGate
import ai.belmetor.core.networking.SdkHeaderDecorator
import ai.belmetor.core.platform.ElapsedRealtimeClock
import ai.belmetor.core.platform.NetworkMonitor
import ai.belmetor.core.registry.ConsumerRegistry
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.transport.Transport.DefaultTransportFactory
import ai.belmetor.core.transport.cache.FileEnvelopeCache
import ai.belmetor.core.transport.http.HttpTransport
import ai.belmetor.core.transport.model.Envelope
import ai.belmetor.core.transport.model.EnvelopeContext
import ai.belmetor.core.transport.model.EnvelopeType
import ai.belmetor.core.transport.model.EnvelopeWriter
import ai.belmetor.core.transport.model.IdempotencyKey
import ai.belmetor.core.transport.model.ItemHeader
import ai.belmetor.core.transport.model.ItemType
import ai.belmetor.core.transport.model.Priority
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import ai.belmetor.testing.setOnline
import android.util.Log
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** Transport as the start builds it (DefaultTransportFactory, signed HTTPS client, online gate), against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LegacyProcess::class)
class TransportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val logger = DefaultLogger(Log.WARN)
    private val diagnostics = NoOpDiagnosticsRecorder
    private val clock = ElapsedRealtimeClock()
    private val baseDir = File(app.filesDir, "belmetor")
    private val transports = mutableListOf<Transport>()
    /**
     * Backoff starts at 100 ms and doubles (capped at 400 ms), so the two allowed retries come
     * after 100 ms and then 200 ms.
     */
    private val config = TransportConfig(
        maxRetries = 2,
        initialRetryDelayMs = 100,
        maxRetryDelayMs = 400,
        retryBackoffMultiplier = 2.0,
        defaultRateLimitSeconds = 60,
        maxOutboxEntries = 500,
    )

    private fun transport(): Transport {
        val monitor = NetworkMonitor(app, logger, ConsumerRegistry(logger, diagnostics, "test"), diagnostics)
        val gate = OnlineGate(logger, monitor).also { monitor.register(it) }
        val http = DefaultHttpClientFactory().create(
            "https://api.vendor.example", TOKEN, SECRET, clock, gate, logger, diagnostics, SdkHeaderDecorator("19.10.1"),
        )
        return DefaultTransportFactory().create(baseDir, HttpTransport(http), logger, diagnostics, clock, config)
            .also { transports += it }
    }

    /**
     * Counter behind the idempotency keys. Each envelope gets the next value as 24 hex digits.
     */
    private var keys = 0

    private fun envelope(text: String): Envelope {
        // Distinct enqueue times keep the outbox ids in FIFO order under the paused clock.
        idleMain(1)
        val bytes = text.toByteArray()
        return Envelope(
            type = EnvelopeType.BLOCK,
            writer = object : EnvelopeWriter {
                override fun writeTo(sink: ByteSink) {
                    sink.startItem(ItemHeader.create(ItemType.LIVE_LOGS, bytes.size.toLong()))
                    sink.writeBytes(bytes, 0, bytes.size)
                    sink.endItem()
                }
            },
            context = EnvelopeContext.create(TOKEN, "19.10.1", "1.0", "android", "15", "a".repeat(24), "b".repeat(24), null),
            idempotencyKey = IdempotencyKey.create("%024x".format(++keys)),
            priority = Priority.NORMAL,
        )
    }

    private fun outbox() = File(baseDir, "outbox").list()!!.filter { it.endsWith(".env") }

    /**
     * Text of the first item of every accepted streaming envelope, in arrival order.
     */
    private fun accepted() = BackendStandIn.envelopes("/api/sdk/v4/streaming").map { it.items()[0].text() }

    /**
     * Counts every POST to the streaming path, including rejected ones, so retries and drops can
     * be counted.
     */
    private fun posts() = BackendStandIn.requests().count { it.path() == "/api/sdk/v4/streaming" }

    /** (failure, limiting) retry counts the outbox holds for its one envelope: the outcome has been handled. */
    private val reader by lazy { FileEnvelopeCache(File(baseDir, "outbox"), logger, diagnostics) }

    /**
     * Returns null unless exactly one envelope is in the outbox and its metadata can be read.
     */
    private fun retryCounts() = outbox().singleOrNull()?.let {
        runCatching { reader.getMetadata(it.removeSuffix(".env")) }.getOrNull()
            ?.let { meta -> meta.failureRetryCount to meta.limitingRetryCount }
    }

    @After
    fun shutdown() = transports.forEach { it.shutdown() }

    @Test
    fun anEnqueuedEnvelopeWaitsInTheOutboxAndIsSentOnceStarted() {
        val transport = transport()
        // Before start() the envelope is only written to the outbox, and nothing is posted.
        transport.enqueue(envelope("hello"))
        assertEquals(1, outbox().size)
        assertEquals(0, posts())

        transport.start()
        awaitUntil(message = "the envelope") { accepted() == listOf("hello") }
        val sent = BackendStandIn.envelopes("/api/sdk/v4/streaming").single()
        assertEquals("block", sent.header("IBG-TYPE"))
        // The sent key is the 24-digit key followed by "000".
        assertEquals("%024x000".format(1), sent.header("IBG-IDEMPOTENCY-KEY"))
        assertEquals(TOKEN, sent.header("IBG-APP-TOKEN"))
        assertEquals("a".repeat(24), sent.header("IBG-RAW-SESSION-ID"))
        awaitUntil(message = "an empty outbox") { outbox().isEmpty() }
    }

    @Test
    fun serverErrorsAreRetriedWithBackoffThenTheEnvelopeIsDropped() {
        // Ten 503 responses cover every attempt, so the envelope can never succeed.
        BackendStandIn.failNext(10, 503)
        val transport = transport()
        transport.enqueue(envelope("doomed"))
        transport.start()
        awaitUntil(message = "the first attempt") { retryCounts() == (1 to 0) }

        // Backoff 100 ms, then 200 ms (clock time); then max_retries (2) is exhausted.
        idleMain(99)
        Thread.sleep(250)
        assertEquals(1, posts())
        idleMain(1)
        awaitUntil(message = "the first retry") { retryCounts() == (2 to 0) }
        assertEquals(2, posts())
        // The same boundary check for the second backoff, at 199 ms and then 200 ms.
        idleMain(199)
        Thread.sleep(250)
        assertEquals(2, posts())
        idleMain(1)
        awaitUntil(message = "the second retry") { posts() == 3 }
        // The third failure uses up maxRetries of 2, so the envelope is removed from the outbox.
        awaitUntil(message = "the drop") { outbox().isEmpty() }
        // Ten more seconds bring no further post, which shows the envelope is gone rather than
        // waiting.
        idleMain(10_000)
        Thread.sleep(250)
        assertEquals(3, posts())
    }

    @Test
    fun rateLimitPoliciesRetryDropOneOrDropTheTypeForAWindow() {
        val transport = transport()
        transport.start()

        // RETRY: the envelope waits out Retry-After and is sent again, counted in IBG-RETRY-COUNT.
        BackendStandIn.rateLimitNext(1, "RETRY", 1)
        transport.enqueue(envelope("retried"))
        awaitUntil(message = "the 429") { retryCounts() == (0 to 1) }
        Thread.sleep(200)
        assertEquals(1, posts())
        idleMain(1000)
        awaitUntil(message = "the retry") { accepted() == listOf("retried") }
        // The accepted resend reports one earlier rate-limited attempt.
        assertEquals("1", BackendStandIn.envelopes("/api/sdk/v4/streaming").single().header("IBG-RETRY-COUNT"))

        // RETRY with a digest: the envelope is sent again naming the digest.
        BackendStandIn.rateLimitNext(1, "RETRY", 0, "digest-1")
        transport.enqueue(envelope("digested"))
        awaitUntil(message = "the digest retry") { accepted().size == 2 }
        assertEquals("digest-1", BackendStandIn.envelopes("/api/sdk/v4/streaming").last().header("IBG-ONLY-DIGEST"))

        // DROP_ONE: only this envelope is dropped.
        BackendStandIn.rateLimitNext(1, "DROP_ONE", 30)
        transport.enqueue(envelope("dropped"))
        // Five posts so far: two each for "retried" and "digested", one for "dropped".
        awaitUntil(message = "the drop") { posts() == 5 && outbox().isEmpty() }
        transport.enqueue(envelope("next"))
        // "next" is accepted, so DROP_ONE did not block envelopes after the dropped one.
        awaitUntil(message = "the next envelope") { accepted() == listOf("retried", "digested", "next") }

        // DROP_MANY: envelopes of the type are dropped unsent until the window ends.
        BackendStandIn.rateLimitNext(1, "DROP_MANY", 30)
        transport.enqueue(envelope("first of many"))
        // The seventh post opens the 30 s DROP_MANY window.
        awaitUntil(message = "the window") { posts() == 7 && outbox().isEmpty() }
        transport.enqueue(envelope("in the window"))
        awaitUntil(message = "the unsent drop") { outbox().isEmpty() }
        // The envelope queued inside the window leaves the outbox without another post.
        assertEquals(7, posts())
        // Idling the 30 s window lets the same type be sent again.
        idleMain(30_000)
        transport.enqueue(envelope("after the window"))
        awaitUntil(message = "the envelope after the window") { accepted().last() == "after the window" }
    }

    @Test
    fun envelopesQueuedByOneTransportAreSentByTheNextOverTheSameOutbox() {
        val first = transport()
        first.enqueue(envelope("left behind"))
        // The first transport is never started, so its envelope is still in the outbox for the
        // next one.
        first.shutdown()
        assertEquals(1, outbox().size)
        // An envelope torn by a crash is dropped on recovery instead of blocking the rest.
        File(baseDir, "outbox/${"0".repeat(24)}.env").writeText("torn")

        transport().start()
        awaitUntil(message = "the recovered envelope") { accepted() == listOf("left behind") }
        awaitUntil(message = "an empty outbox") { outbox().isEmpty() }
    }

    @Test
    fun sendingWaitsWhileOfflineUntilTheNetworkReturns() {
        setOnline(app, false)
        val transport = transport()
        transport.start()
        transport.enqueue(envelope("offline"))
        // While offline, nothing is posted even after real time has passed, and the envelope stays
        // in the outbox.
        Thread.sleep(300)
        assertEquals(0, posts())
        assertEquals(1, outbox().size)

        setOnline(app, true)
        awaitUntil(message = "the envelope") { accepted() == listOf("offline") }

        // A shutdown ends the offline wait at once and keeps the envelope for the next process.
        setOnline(app, false)
        transport.enqueue(envelope("parked"))
        Thread.sleep(100)
        val start = System.currentTimeMillis()
        transport.shutdown()
        // A shutdown during the offline wait returns in under a second and leaves the parked
        // envelope on disk.
        assertTrue(System.currentTimeMillis() - start < 1_000)
        assertEquals(1, outbox().size)
    }
}
