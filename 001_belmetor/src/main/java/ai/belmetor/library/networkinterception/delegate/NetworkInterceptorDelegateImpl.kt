/*
 * Implements the delegate for untyped bodies by chaining injected collaborators. Header
 * invalidation passes straight to the RequestHeadersInvalidator. Each body path needs both an
 * extractor and a validator, asks the validator whether to capture, and then either extracts the
 * body or reports the validator's reason. The request and response paths mirror each other, except
 * that only the response passes its URL to the validator.
 */
package ai.belmetor.library.networkinterception.delegate

import ai.belmetor.library.networkinterception.delegate.extract.BodyExtractor
import ai.belmetor.library.networkinterception.delegate.validate.CapturingValidator
import ai.belmetor.library.networkinterception.invalidate.RequestHeadersInvalidator
import ai.belmetor.library.networkinterception.model.NetworkLogModel

internal class NetworkInterceptorDelegateImpl(
    private val requestHeadersInvalidators: RequestHeadersInvalidator,
    private val requestBodyCapturingValidator: CapturingValidator?,
    private val responseBodyCapturingValidator: CapturingValidator?,
    private val requestBodyExtractor: BodyExtractor?,
    private val responseBodyExtractor: BodyExtractor?
) : NetworkInterceptorDelegate<Any, Any> {

    override fun invalidateRequestHeaders(
        requestHeaders: Map<String, String>?,
        networkLogBuilder: NetworkLogModel.Builder
    ): Map<String, String>? {
        return requestHeadersInvalidators.invalidate(requestHeaders, networkLogBuilder)
    }

    override fun consumeRequestBody(
        requestHeaders: Map<String, String>,
        contentLength: Long,
        bodyFactory: () -> Any?,
        onBodyReady: (String, Long?) -> Unit
    ): Any? {
        // A missing extractor or validator returns null before bodyFactory runs, so no body is
        // built or read.
        val bodyExtractor = requestBodyExtractor ?: return null
        val validation = requestBodyCapturingValidator?.validate(requestHeaders, contentLength, null)
            ?: return null
        val (shouldExtractBody, reason) = validation

        return if (shouldExtractBody) {
            bodyExtractor.extract(bodyFactory(), onBodyReady)
        } else {
            // When capture is refused, the reason's text takes the place of the body and the size
            // is null; a null reason leaves onBodyReady uncalled.
            reason?.let { onBodyReady(it.toString(), null) }
            null
        }
    }

    override fun consumeResponseBody(
        responseHeaders: Map<String, String>,
        contentLength: Long,
        bodyFactory: () -> Any?,
        onBodyReady: (String, Long?) -> Unit,
        url: String?
    ): Any? {
        val bodyExtractor = responseBodyExtractor ?: return null
        // Unlike the request path, which passes null, this hands the URL to the validator.
        val validation = responseBodyCapturingValidator?.validate(responseHeaders, contentLength, url)
            ?: return null
        val (shouldExtractBody, reason) = validation

        return if (shouldExtractBody) {
            bodyExtractor.extract(bodyFactory(), onBodyReady)
        } else {
            reason?.let { onBodyReady(it.toString(), null) }
            null
        }
    }
}
