package ai.belmetor.library.networkinterception.urlconnection

import ai.belmetor.library.networkinterception.NetworkLogProcessor
import ai.belmetor.library.networkinterception.delegate.NetworkInterceptorDelegate
import ai.belmetor.library.networkinterception.model.NetworkClient
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel
import ai.belmetor.library.networkinterception.util.lcContentLength
import ai.belmetor.library.networkinterception.util.toLowerCaseKeys
import ai.belmetor.library.util.TimeUtils
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The interception of one [HttpURLConnection]: the `…2()` methods stand for the connection's own
 * methods that send the request or read the response. Before the request leaves, the trace headers
 * are added and the request recorded; the bodies are captured through the delegate's streams; the
 * log goes to the processor when the response body is closed (or skipped), on a failure without
 * response, or on disconnect.
 */
internal open class InterceptedConnection<T : HttpURLConnection>(
    url: URL,
    internal val connectionDelegate: T,
    private val interceptorDelegate: NetworkInterceptorDelegate<OutputStream, InputStream>,
    private val processor: NetworkLogProcessor,
) {
    private val networkLogBuilder = NetworkLogModel.Builder(NetworkClient.URL_CONNECTION, url.toString())
    private val requestBuilder = NetworkLogRequestModel.Builder()
    private val responseBuilder = NetworkLogResponseModel.Builder()

    @Volatile
    private var started = false
    private var startNanos = 0L
    private val finished = AtomicBoolean(false)

    @Synchronized
    private fun start() {
        if (started) return
        started = true
        runCatching {
            networkLogBuilder.setStartTimeStampMs(TimeUtils.currentTimeMillis())
            startNanos = TimeUtils.nanoTime()
            processor.onNetworkRequestStarted(this)
            val headers = connectionDelegate.requestProperties.toHeaders()
            val sentHeaders = interceptorDelegate.invalidateRequestHeaders(headers, networkLogBuilder) ?: headers
            sentHeaders.forEach { (name, value) ->
                if (headers[name] != value) connectionDelegate.setRequestProperty(name, value)
            }
            requestBuilder.setHeaders(sentHeaders).setMethod(connectionDelegate.requestMethod)
        }.runOrLogAndReport("URLConnection interception failed to start: ")
    }

    private fun recordResponse() {
        runCatching {
            responseBuilder.setResponseCode(connectionDelegate.responseCode)
                .setHeaders(connectionDelegate.headerFields.toHeaders())
        }
    }

    /** A failure with an HTTP status (e.g. 404 on getInputStream) keeps the log open for the error body. */
    private fun onFailure(e: Throwable) {
        if (runCatching { connectionDelegate.responseCode }.getOrDefault(-1) > 0) {
            recordResponse()
        } else {
            responseBuilder.setClientSideThrowable(e)
            finish()
        }
    }

    private fun finish() {
        if (!started || !finished.compareAndSet(false, true)) return
        runCatching {
            networkLogBuilder.setDurationMus(TimeUnit.NANOSECONDS.toMicros(TimeUtils.nanoTime() - startNanos))
                .setRequestBuilder(requestBuilder)
                .setResponseBuilder(responseBuilder)
            processor.processNetworkLog(this, networkLogBuilder)
        }.runOrLogAndReport("URLConnection interception failed to finish: ")
    }

    private fun Map<String?, List<String>?>.toHeaders(): Map<String, String> =
        entries.mapNotNull { (name, values) -> name?.let { it to values.orEmpty().joinToString(",") } }.toMap()

    /** Reads the response through [read] (it connects if needed) and records it. */
    fun <R> response2(read: (T) -> R): R {
        start()
        return try {
            read(connectionDelegate).also { recordResponse() }
        } catch (e: IOException) {
            onFailure(e)
            throw e
        }
    }

    fun connect2() {
        start()
        try {
            connectionDelegate.connect()
        } catch (e: IOException) {
            onFailure(e)
            throw e
        }
    }

    fun getOutputStream2(): OutputStream {
        start()
        val stream = try {
            connectionDelegate.outputStream
        } catch (e: IOException) {
            onFailure(e)
            throw e
        }
        val headers = requestBuilder.headers.orEmpty()
        return runCatching {
            interceptorDelegate.consumeRequestBody(headers, headers.toLowerCaseKeys().lcContentLength() ?: -1L, { stream }) { body, size ->
                requestBuilder.setBody(body).setContentLength(size)
            }
        }.getOrNull() ?: stream
    }

    fun getInputStream2(): InputStream = captureResponse(response2 { it.inputStream })

    /** The error body of a failed request; reading it does not connect, so nothing is recorded before it. */
    fun getErrorStream2(): InputStream? {
        val stream = connectionDelegate.errorStream ?: return null
        recordResponse()
        return captureResponse(stream)
    }

    private fun captureResponse(stream: InputStream): InputStream = runCatching {
        interceptorDelegate.consumeResponseBody(
            responseBuilder.headers.orEmpty(),
            connectionDelegate.contentLengthLong,
            { stream },
        ) { body, size ->
            responseBuilder.setBody(body).setContentLength(size)
            finish()
        }
    }.getOrNull() ?: stream.also { finish() }

    fun disconnect2() {
        finish()
        connectionDelegate.disconnect()
    }
}
