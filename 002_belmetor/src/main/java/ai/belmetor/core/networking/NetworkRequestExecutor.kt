package ai.belmetor.core.networking

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.warn
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.util.zip.GZIPOutputStream

/**
 * [HttpClient] backed by [HttpURLConnection].
 *
 * Flow per [execute] call:
 * 1. Apply the [RequestInterceptor] (per-request or the configured default)
 * 2. Resolve URL (base + endpoint + query params)
 * 3. Enforce the [OfflineBehavior] contract
 * 4. Obtain the Authorization value from the signer
 * 5. Open the connection via [ConnectionFactory] and send the request
 * 6. Read the response (redirects are not followed) and disconnect
 */
public class NetworkRequestExecutor(
    private val config: HttpClientConfig,
    private val signer: UrlRewriter,
    private val connectivity: NetworkMonitor,
    private val connectionFactory: ConnectionFactory,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : HttpClient {
    override fun execute(
        request: HttpRequest,
        interceptor: RequestInterceptor?,
        offlineBehavior: OfflineBehavior?,
    ): HttpResponse {
        // Apply per-request override or fall back to the transport default.
        val effectiveInterceptor = interceptor ?: config.defaultDecorator
        val decorated = try {
            effectiveInterceptor.intercept(request)
        } catch (e: Exception) {
            reportFailure(method = "decorate", t = e, priority = PRIORITY_DECORATE)
            throw TransportException("Request decoration failed", e)
        }
        val url = buildUrl(decorated)

        // CR/LF are stripped from host + path before they reach the log.
        val sanitizedHostPath = UrlCodec.sanitizeHeader(url.host + url.path)

        logger.debug("LCQ-Core", TAG, "execute ${decorated.method} $sanitizedHostPath")

        // Enforce offline behavior before opening the connection.
        enforceOnlineGate(offlineBehavior ?: config.defaultOfflineBehavior)

        // The signer's result, if any, is sent as the Authorization header.
        val outboundUrl = try {
            signer.rewrite(url.toString())
        } catch (e: Exception) {
            reportFailure(method = "sign", t = e, priority = PRIORITY_SIGN)
            throw NetworkFailureException("Request signing failed", e)
        }

        val startNanos = System.nanoTime()
        val connection = connectionFactory.open(url)
        connection.requestMethod = decorated.method.name
        connection.connectTimeout = request.connectTimeoutMs ?: config.connectTimeoutMs
        connection.readTimeout = request.readTimeoutMs ?: config.readTimeoutMs
        // Redirects are not followed; a 3xx response is returned as-is.
        connection.instanceFollowRedirects = false

        applyHeaders(connection, request, decorated, outboundUrl)
        writeBody(connection, decorated)
        val response: HttpResponse
        try {
            response = readResponse(connection, decorated.method)
            val durationMs = (System.nanoTime() - startNanos) / NANOS_PER_MILLI
            logger.debug("LCQ-Core", TAG, "response ${response.statusCode}${durationMs}ms for $sanitizedHostPath")
        } finally {
            // Always release the connection.
            connection.disconnect()
        }
        return response
    }

    private fun buildUrl(request: HttpRequest): java.net.URL {
        val endpoint = request.endpoint.trimStart('/')
        val query = if (request.queryParams.isEmpty()) {
            ""
        } else {
            "?" + request.queryParams.entries.joinToString("&") { (k, v) ->
                "${UrlCodec.percentEncode(k)}=${UrlCodec.percentEncode(v)}"
            }
        }
        val raw = "${config.baseUrl.trimEnd('/')}/$endpoint$query"
        return java.net.URL(raw)
    }

    private fun applyHeaders(
        connection: HttpURLConnection,
        original: HttpRequest,
        decorated: HttpRequest,
        auth: String?,
    ) {
        // Apply decorator-injected headers first.
        decorated.headers.forEach { (name, value) ->
            connection.setRequestProperty(name, value)
        }
        // Apply request-level headers second, so they win on collision.
        original.headers.forEach { (name, value) ->
            connection.setRequestProperty(name, value)
        }
        if (auth != null) {
            connection.setRequestProperty("Authorization", auth)
        }
    }

    private fun writeBody(connection: HttpURLConnection, request: HttpRequest) {
        val body = request.body ?: return
        connection.doOutput = true
        if (request.compress) {
            writeGzipBody(connection, body)
        } else {
            writeRawBody(connection, body)
        }
    }

    private fun writeGzipBody(connection: HttpURLConnection, body: ai.belmetor.core.networking.RequestBody) {
        connection.setRequestProperty(HEADER_CONTENT_ENCODING, GZIP_ENCODING)
        // The compressed length is unknown up front, so stream in chunks.
        connection.setChunkedStreamingMode(0)
        if (body.getContentType() != null && connection.getRequestProperty(HEADER_CONTENT_TYPE) == null) {
            connection.setRequestProperty(HEADER_CONTENT_TYPE, body.getContentType())
        }
        streamBody(connection, label = "compressed") { sink ->
            GZIPOutputStream(sink).use { gzip ->
                body.openStream().use { it.copyTo(gzip) }
            }
        }
    }

    private fun writeRawBody(connection: HttpURLConnection, body: ai.belmetor.core.networking.RequestBody) {
        val length = body.getContentLength()
        if (length != null) {
            connection.setFixedLengthStreamingMode(length)
        } else {
            // Unknown length falls back to chunked streaming.
            connection.setChunkedStreamingMode(0)
        }
        if (body.getContentType() != null && connection.getRequestProperty(HEADER_CONTENT_TYPE) == null) {
            connection.setRequestProperty(HEADER_CONTENT_TYPE, body.getContentType())
        }
        streamBody(connection, label = "") { sink ->
            body.openStream().use { it.copyTo(sink) }
        }
    }

    /**
     * Writes the request body through [writeTo]. An [IOException] disconnects the
     * connection and is rethrown as [TransportException] with the original as its cause.
     */
    private fun streamBody(connection: HttpURLConnection, label: String, writeTo: (OutputStream) -> Unit) {
        val prefix = if (label.isEmpty()) "" else " $label"
        try {
            connection.outputStream.use(writeTo)
        } catch (cause: IOException) {
            connection.disconnect()
            logger.warn("LCQ-Core", TAG, "IO error writing$prefix body: ${cause.message}")
            throw TransportException(message = "IO error writing$prefix request body", cause = cause)
        }
    }

    /**
     * Offline handling when the device has no connectivity:
     *
     * - [OfflineBehavior.FailFast]: throws [WaitTimeoutException] without opening a connection.
     * - [OfflineBehavior.WaitIndefinitely]: blocks in [NetworkMonitor.retry]; an interrupt
     *   restores the thread's interrupt flag and throws [InterruptedNetworkException].
     */
    private fun enforceOnlineGate(offlineBehavior: OfflineBehavior) {
        if (connectivity.isConnected) return
        when (offlineBehavior) {
            is OfflineBehavior.FailFast -> {
                logger.debug("LCQ-Core", TAG, "offline gate: FailFast — throwing OfflineException")
                throw WaitTimeoutException("Device is offline", null)
            }
            is OfflineBehavior.WaitIndefinitely -> {
                logger.debug("LCQ-Core", TAG, "offline gate: WaitIndefinitely — parking")
                try {
                    connectivity.retry()
                } catch (e: InterruptedException) {
                    // Preserve the interrupt flag.
                    Thread.currentThread().interrupt()
                    logger.debug("LCQ-Core", TAG, "offline wait interrupted")
                    throw InterruptedNetworkException(e)
                }
                logger.debug("LCQ-Core", TAG, "offline gate: WaitIndefinitely released — online")
            }
        }
    }

    private fun readResponse(connection: HttpURLConnection, method: HttpMethod): HttpResponse {
        val statusCode = try {
            connection.responseCode
        } catch (cause: IOException) {
            logger.warn("LCQ-Core", TAG, "IO error reading response code: ${cause.message}")
            throw TransportException(message = "IO error reading response code", cause = cause)
        }

        // Header names are lowercased; for repeated headers the last value wins.
        val headers = connection.headerFields
            // Null keys (the status line) and empty value lists are skipped.
            .filterKeys { it != null }
            .mapNotNull { (key, values) ->
                if (key != null && values != null && values.isNotEmpty()) key.lowercase() to values.last() else null
            }
            .toMap()

        // HEAD, 204 and 304 responses carry no body.
        val body = if (method == HttpMethod.HEAD || statusCode == HTTP_NO_CONTENT || statusCode == HTTP_NOT_MODIFIED) {
            null
        } else {
            val stream = if (statusCode >= HTTP_ERROR_MIN) {
                // 4xx/5xx bodies come from errorStream, which may be null.
                connection.errorStream
            } else {
                try {
                    connection.inputStream
                } catch (cause: IOException) {
                    logger.warn("LCQ-Core", TAG, "IO error opening inputStream: ${cause.message}")
                    throw TransportException(message = "IO error opening response stream", cause = cause)
                }
            }
            stream?.use { readBounded(it, config.maxResponseBytes) }
        }

        return HttpResponse(statusCode = statusCode, headers = headers, body = body)
    }

    /**
     * Read up to [maxBytes] into a byte array. The buffer is allocated at `maxBytes + 1`
     * so a body larger than [maxBytes] is detected without trusting `Content-Length`.
     */
    private fun readBounded(input: InputStream, maxBytes: Int): ByteArray {
        val buf = ByteArray(maxBytes + 1)
        var total = 0
        while (true) {
            val read = try {
                input.read(buf, total, buf.size - total)
            } catch (cause: IOException) {
                logger.warn("LCQ-Core", TAG, "IO error reading response body: ${cause.message}")
                throw TransportException(message = "IO error reading response body", cause = cause)
            }
            if (read == -1) break
            total += read
            if (total > maxBytes) {
                logger.warn("LCQ-Core", TAG, "response exceeds maxResponseBytes ($maxBytes) — aborting read")
                throw TransportException(
                    message = "Response body exceeds maximum allowed size of $maxBytes bytes",
                )
            }
        }
        return buf.copyOf(total)
    }

    /**
     * Logs the failure and reports it to [diagnostics].
     */
    private fun reportFailure(method: String, t: Throwable, priority: Int) {
        logger.error("LCQ-Core", TAG, "$method failure: ${t.message}", t)
        reportException(diagnostics, t, "networking", method, priority)
    }

    private companion object {
        private const val PRIORITY_SIGN: Int = 1
        private const val PRIORITY_DECORATE: Int = 0

        private const val TAG: String = "networking"
        private const val HEADER_CONTENT_TYPE = "Content-Type"
        private const val HEADER_CONTENT_ENCODING = "Content-Encoding"
        private const val GZIP_ENCODING = "gzip"
        private const val NANOS_PER_MILLI = 1_000_000L

        // Responses at or above this status expose their body via errorStream.
        private const val HTTP_ERROR_MIN = 400

        private const val HTTP_NO_CONTENT = 204
        private const val HTTP_NOT_MODIFIED = 304
    }
}
