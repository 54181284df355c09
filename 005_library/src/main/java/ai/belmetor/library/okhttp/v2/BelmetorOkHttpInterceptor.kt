/*
 * Records each OkHttp call into a network log when both a delegate and a repository are available,
 * and otherwise passes the request straight through. The repository opens a log builder keyed by
 * the chain reference. The interceptor attaches request and response builders to it and lets the
 * delegate rewrite request headers before proceeding. It then fills both builders and closes the
 * entry with the elapsed duration. The delegate decides how bodies are read and stored, while this
 * class only supplies header maps and lazy stream factories. Capture failures are reported and
 * logged rather than thrown, so the real response or exception still reaches the caller.
 */
package ai.belmetor.library.okhttp.v2

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.networkinterception.delegate.NetworkInterceptorDelegate
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel
import ai.belmetor.library.networkinterception.util.lcIsGZipped
import ai.belmetor.library.networkinterception.util.toLowerCaseKeys
import ai.belmetor.library.okhttp.v2.di.ServiceLocator
import ai.belmetor.library.okhttp.v2.util.reference
import ai.belmetor.library.okhttp.v2.util.toGZipInputStream
import ai.belmetor.library.okhttp.v2.util.toInputStream
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.TimeUtils
import ai.belmetor.library.util.extenstions.constructErrorMessage

import java.io.InputStream
import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class BelmetorOkHttpInterceptor : Interceptor {

    /**
     * The getter re-reads the service locator on every access, so each call uses the current
     * provider rather than one captured at construction.
     */
    private val delegateProvider: Provider<NetworkInterceptorDelegate<InputStream, InputStream>?>
        get() = ServiceLocator.delegateProvider

    /**
     * A plain proceed is used when the provider yields null or the repository is null; in the
     * second case the let returns null and the elvis branch runs.
     */
    override fun intercept(chain: Interceptor.Chain): Response = delegateProvider()?.run {
        BelmetorSDKLogger.v("BELMETOR-Core", "Start intercepting requests using BelmetorOkHttpInterceptor")
        ServiceLocator.repository?.let { intercept(chain, it, this) }
    } ?: proceedWithoutInterception(chain)

    private fun proceedWithoutInterception(
        chain: Interceptor.Chain
    ) = chain.proceed(chain.request())

    private fun intercept(
        chain: Interceptor.Chain,
        repository: NetworkLogOkHttpRepository,
        delegate: NetworkInterceptorDelegate<InputStream, InputStream>
    ): Response {
        // The wall-clock value becomes the stored start stamp, while the nano clock is kept only
        // for computing the duration at the end.
        val startTimeStampMs = TimeUtils.currentTimeMillis()
        val startTimeNano = TimeUtils.nanoTime()
        // The chain reference is the key that pairs repository.start with repository.end for this
        // call.
        val reference = chain.reference()
        val okHttpRequest = chain.request()
        val networkLogModelBuilder = repository.start(reference, okHttpRequest.url.toString())
        val requestBuilder = NetworkLogRequestModel.Builder()

        val responseBuilder = NetworkLogResponseModel.Builder()
        networkLogModelBuilder
            .setStartTimeStampMs(startTimeStampMs)
            .setRequestBuilder(requestBuilder)
            .setResponseBuilder(responseBuilder)

        delegate.run {
            // Headers are rewritten before proceeding, so the downstream chain receives the
            // delegate's changes and the captured request reflects them.
            val modifiedOkHttpRequest = invalidateRequestHeaders(this, okHttpRequest, networkLogModelBuilder)

            val okHttpResponse = try {
                chain.proceed(modifiedOkHttpRequest)
            } catch (throwable: Throwable) {
                // On failure the request is still captured and the response gets code 0 plus the
                // throwable. The entry is closed before the original exception is rethrown.
                handleOkHttpRequestSafely(requestBuilder, modifiedOkHttpRequest, this)

                responseBuilder.setClientSideThrowable(throwable)
                responseBuilder.setResponseCode(0)

                finalizeCapturingSafely(networkLogModelBuilder, reference, startTimeNano, repository)

                throw throwable
            }

            // Request capture runs only after the call returns, and it reads the modified request
            // that was actually sent.
            handleOkHttpRequestSafely(requestBuilder, modifiedOkHttpRequest, this)
            handleOkHttpResponseSafely(responseBuilder, okHttpResponse, this)
            finalizeCapturingSafely(networkLogModelBuilder, reference, startTimeNano, repository)

            return okHttpResponse
        }
    }

    private fun handleOkHttpResponseSafely(
        responseBuilder: NetworkLogResponseModel.Builder,
        okHttpResponse: Response,
        delegate: NetworkInterceptorDelegate<InputStream, InputStream>
    ): Result<InputStream?> = runCatching {
        responseBuilder.setHeaders(okHttpResponse.headers.toMap())
        responseBuilder.setResponseCode(okHttpResponse.code)

        okHttpResponse.body?.let { okHttpBody ->
            val okHttpContentLength = okHttpBody.contentLength()
            responseBuilder.setContentLength(okHttpContentLength)
            // These are the headers set just above; an empty map stands in if the builder returns
            // none.
            val headers = responseBuilder.headers ?: mapOf()

            delegate.consumeResponseBody(
                headers,
                okHttpContentLength,
                {
                    // The stream is opened only if the delegate invokes this factory, and it is
                    // unzipped when the lower-cased response headers mark the body as gzipped.
                    if (responseBuilder.headers?.toLowerCaseKeys()?.lcIsGZipped() == true) {
                        okHttpBody.toGZipInputStream()
                    } else {
                        okHttpBody.toInputStream()
                    }
                },
                { body, contentLengthCorrection ->
                    responseBuilder.setBody(body)
                    // OkHttp reports -1 for an unknown length, so a correction from the delegate
                    // replaces that -1 or any other declared value.
                    contentLengthCorrection?.let { responseBuilder.setContentLength(it) }
                }
            )
        }
    }.onFailure { throwable ->
        val errorMessage = constructErrorMessage(null, throwable)
        InstabugCore.reportError(throwable, errorMessage)
        BelmetorSDKLogger.e(TAG, errorMessage, throwable)
    }

    private fun handleOkHttpRequestSafely(
        requestBuilder: NetworkLogRequestModel.Builder,
        okHttpRequest: Request,
        delegate: NetworkInterceptorDelegate<InputStream, InputStream>
    ): Result<InputStream?> = runCatching {
        // OkHttp keeps Content-Type on the body rather than in the request headers, so it is
        // copied in here. It overwrites a header spelled exactly the same way.
        val headersMap = okHttpRequest.headers.toMutableMap()
        okHttpRequest.body?.let { body ->
            body.contentType()?.let { contentType ->
                headersMap[KEY_CONTENT_TYPE] = contentType.toString()
            }
        }
        requestBuilder.setHeaders(headersMap)
        requestBuilder.setMethod(okHttpRequest.method)

        okHttpRequest.body?.let { body ->
            requestBuilder.setContentLength(body.contentLength())

            // Duplex and one-shot bodies are not handed to the delegate, since reading them here
            // would consume the stream the network needs; only their length is recorded.
            val copiedBody = body
                .takeIf { it.shouldBeCollection() }

            if (copiedBody != null) {
                val headers = requestBuilder.headers ?: mapOf()
                delegate.consumeRequestBody(
                    headers,
                    copiedBody.contentLength(),
                    { copiedBody.toInputStream() },
                    { body, contentLengthCorrection ->
                        requestBuilder.setBody(body)
                        contentLengthCorrection?.let { requestBuilder.setContentLength(it) }
                    }
                )
            } else {
                null
            }
        }
    }.onFailure { throwable ->
        val errorMessage = constructErrorMessage(null, throwable)
        InstabugCore.reportError(throwable, errorMessage)
        BelmetorSDKLogger.e(TAG, errorMessage, throwable)
    }

    /**
     * If either check throws, the body is treated as collectable.
     */
    private fun RequestBody.shouldBeCollection(): Boolean = runCatching {
        isDuplex().not() && isOneShot().not()
    }.getOrDefault(true) // false -> do not consume the inputStream and keep body as is

    private fun finalizeCapturingSafely(
        builder: NetworkLogModel.Builder,
        reference: Any,
        startTimeNano: Long,
        repository: NetworkLogOkHttpRepository
    ): Result<Unit> = runCatching {
        // The duration is stored in microseconds, for example a 2,500,000 ns gap becomes 2,500.
        builder.setDurationMus(
            TimeUnit.NANOSECONDS.toMicros(TimeUtils.nanoTime() - startTimeNano),
        )
        // This closes the entry opened by start under the same reference, on both the success and
        // the failure path.
        repository.end(reference)
    }.onFailure { throwable ->
        val errorMessage = constructErrorMessage(null, throwable)
        InstabugCore.reportError(throwable, errorMessage)
        BelmetorSDKLogger.e(TAG, errorMessage, throwable)
    }

    private fun invalidateRequestHeaders(
        delegate: NetworkInterceptorDelegate<InputStream, InputStream>,
        request: Request,
        networkLogBuilder: NetworkLogModel.Builder
    ): Request = runCatching {
        // Only the headers the delegate added or changed are set, so repeated request headers keep
        // all their values; a null result sends the request unchanged.
        val originalHeaders = request.headers.toMap()
        val modifiedHeaders = delegate.invalidateRequestHeaders(
            originalHeaders.toMutableMap(),
            networkLogBuilder
        ) ?: emptyMap()

        request.newBuilder().apply {
            // For example, with original {A:1} and delegate result {A:1, B:2}, only B is set;
            // header() replaces every existing value of a name it sets.
            modifiedHeaders.filter { (name, value) -> originalHeaders[name] != value }
                .forEach { (name, value) -> header(name, value) }
        }.build()
    }.onFailure { throwable ->
        val errorMessage = constructErrorMessage(null, throwable)
        InstabugCore.reportError(throwable, errorMessage)
        BelmetorSDKLogger.e(TAG, errorMessage, throwable)
    }.getOrDefault(request)

    /**
     * For a repeated name, later values overwrite earlier ones, so only the last value of each
     * name ends up in the map.
     */
    private fun Headers.toMutableMap(): HashMap<String, String> {
        val map = HashMap<String, String>()
        forEach { (name, value) -> map[name] = value }
        return map
    }

    companion object {
        const val TAG = "Belmetor-OkHttpInterceptor"
        private const val KEY_CONTENT_TYPE = "Content-Type"
    }
}
