/*
 * Captures each OkHttp call as a V1 log. startLog decides whether to log and records the request,
 * and intercept times proceed with the monotonic clock. fillResponse records the code, the headers
 * and a peeked body, and store masks the log and adds it to each NetworkLogsHub data store. When
 * proceed throws, the log keeps the exception message instead of a response, and the exception
 * still reaches the app.
 */
package ai.belmetor.library.okhttplogger

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.datahub.NetworkLogsHub
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.model.NetworkLog
import ai.belmetor.library.networkinterception.ExternalNetworkInterceptionConfig
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import ai.belmetor.library.networkinterception.config.NetworkInterceptionDefaults
import ai.belmetor.library.networkinterception.sanitization.NetworkLogMaskingSanitizer
import ai.belmetor.library.networkv2.BodyBufferHelper
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.TimeUtils
import ai.belmetor.library.util.extenstions.constructErrorMessage
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The legacy OkHttp interceptor: while the backend keeps OkHttp on the V1 interceptor, each call is
 * recorded as a V1 [NetworkLog] in the data hub's network logs. A capture failure never fails the call.
 */
class BelmetorOkhttpInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Null means either capture is off for this call or startLog threw; in both cases the
        // request goes on unlogged.
        val log = runCatching { startLog(request) }.onFailure(::report).getOrNull()
            ?: return chain.proceed(request)
        // Started after startLog, so copying headers and body is not counted in totalDuration.
        val startNano = TimeUtils.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (throwable: Throwable) {
            runCatching {
                // Whole milliseconds, truncated: 2_999_999 ns gives 2.
                log.totalDuration = TimeUnit.NANOSECONDS.toMillis(TimeUtils.nanoTime() - startNano)
                log.response = throwable.message ?: throwable.javaClass.simpleName
                store(log)
            }.onFailure(::report)
            // Rethrown unchanged, so the app sees the same exception it would get without the
            // interceptor.
            throw throwable
        }
        runCatching {
            log.totalDuration = TimeUnit.NANOSECONDS.toMillis(TimeUtils.nanoTime() - startNano)
            fillResponse(log, response)
            store(log)
        }.onFailure(::report)
        return response
    }

    /** Null while V1 capture is off or the app excluded the URL. */
    private fun startLog(request: Request): NetworkLog? {
        val configurations = NetworkInterceptionExternalServiceLocator.getConfigurationProvider()
        val url = request.url.toString()
        // Read again for every call, so a configuration change applies from the next request.
        if (!configurations.isV1InterceptorEnabled(configurations.v2OkHttpInterceptorBEState) ||
            ExternalNetworkInterceptionConfig.isUrlExcluded(url)
        ) {
            return null
        }
        return NetworkLog().apply {
            this.url = url
            method = request.method
            date = TimeUtils.currentTimeMillis()
            // Kotlin's toMap keeps only the last value of a repeated name, so Accept: a and
            // Accept: b become {Accept: b}.
            val headers = request.headers.toMap().toMutableMap()
            // The body's content type is added under Constants.CONTENT_TYPE_HEADER_KEY and
            // overwrites any header with that exact key.
            request.body?.contentType()?.let { headers[Constants.CONTENT_TYPE_HEADER_KEY] = it.toString() }
            requestHeaders = JSONObject(headers).toString()
            if (configurations.shouldCaptureNetworkBodyLogs) this.request = request.body?.readText()
        }
    }

    /** Bodies that can be read only once, multipart and over-large bodies are not read. */
    private fun RequestBody.readText(): String? = when {
        // Writing such a body here would use it up before the real request is sent, so it is
        // skipped and no text is kept.
        isDuplex() || isOneShot() -> null
        BodyBufferHelper.isMultipartType(contentType()?.toString()) -> "multipart body was omitted"
        !BodyBufferHelper.isBodySizeAllowed(contentLength()) -> BODY_TOO_LARGE
        else -> Buffer().also { writeTo(it) }.readUtf8()
    }

    private fun fillResponse(log: NetworkLog, response: Response) {
        log.responseCode = response.code
        log.responseHeaders = JSONObject(response.headers.toMap()).toString()
        val configurations = NetworkInterceptionExternalServiceLocator.getConfigurationProvider()
        if (configurations.shouldCaptureNetworkBodyLogs && !response.headers.isFileDownloadOrStream()) {
            // A peeked copy, so the app still reads the whole body.
            val body = response.peekBody(MAX_BODY_SIZE_BYTES + 1)
            // Peeking MAX_BODY_SIZE_BYTES + 1 bytes tells an over-limit body apart. A body of
            // 1_048_577 bytes or more peeks 1_048_577 bytes and becomes BODY_TOO_LARGE, while a
            // body of exactly 1_048_576 bytes is kept.
            log.response = if (body.contentLength() > MAX_BODY_SIZE_BYTES) BODY_TOO_LARGE else body.string()
        }
    }

    /** Downloads are not kept, and a streamed (event-stream) body would hold the call until it ends. */
    private fun Headers.isFileDownloadOrStream(): Boolean {
        val inferer = FileDownloadInferer()
        forEach { (name, value) -> inferer.processResponseHeader(name, value) }
        // startsWith also matches a content type with parameters, such as text/event-stream;
        // charset=utf-8.
        return inferer.isFileDownload() || get(Constants.CONTENT_TYPE_HEADER_KEY)?.startsWith(EVENT_STREAM) == true
    }

    /** Masked with the keys of the V2 path while auto masking is on. */
    private fun store(log: NetworkLog) {
        val configurations = NetworkInterceptionExternalServiceLocator.getConfigurationProvider()
        // The masking keys are the defaults plus the backend's extra keys, and masking happens
        // before any hub gets the log.
        if (configurations.isAutoMaskingEnabled()) NetworkLogMaskingSanitizer(
            NetworkInterceptionDefaults.defaultAutoMaskingHeaderKeys() + configurations.autoMaskingBEHeaderKeys,
            NetworkInterceptionDefaults.defaultAutoMaskingQueryKeys() + configurations.autoMaskingBEQueryKeys,
        ).sanitize(log)
        // Each matching data store gets the same log object.
        CoreServiceLocator.getDataStores().filterIsInstance<NetworkLogsHub>().forEach { it.addLog(log) }
    }

    private fun report(throwable: Throwable) {
        // Reported to the SDK's error reporting and written to its logger under TAG.
        val message = constructErrorMessage("Failed to capture OkHttp request", throwable)
        InstabugCore.reportError(throwable, message)
        BelmetorSDKLogger.e(TAG, message, throwable)
    }

    companion object {
        private const val TAG = "BelmetorOkhttpInterceptor"
        /**
         * 1024 * 1024 = 1_048_576 bytes.
         */
        private const val MAX_BODY_SIZE_BYTES = 1024L * 1024L
        private const val BODY_TOO_LARGE = "Body omitted due to its large size > 1MB"
        private const val EVENT_STREAM = "text/event-stream"
    }
}
