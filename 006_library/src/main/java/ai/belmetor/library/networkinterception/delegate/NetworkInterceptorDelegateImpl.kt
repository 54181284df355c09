/*
 * Decides whether to capture request and response bodies for logging, and forwards request-header
 * invalidation unchanged to the Invalidator. For each body, the validator judges from headers and
 * content length. The body is then either built and handed to the extractor, or replaced by an
 * optional placeholder text.
 */
package ai.belmetor.library.networkinterception.delegate

import ai.belmetor.library.networkinterception.delegate.extract.BodyExtractor
import ai.belmetor.library.networkinterception.delegate.validate.BodyValidator
import ai.belmetor.library.networkinterception.invalidate.Invalidator
import ai.belmetor.library.networkinterception.model.NetworkLogModel

internal class NetworkInterceptorDelegateImpl<REQUEST, RESPONSE>(
    private val requestHeadersInvalidators: Invalidator,
    private val requestBodyCapturingValidator: BodyValidator?,
    private val responseBodyCapturingValidator: BodyValidator?,
    private val requestBodyExtractor: BodyExtractor<REQUEST, REQUEST>?,
    private val responseBodyExtractor: BodyExtractor<RESPONSE, RESPONSE>?,
) : NetworkInterceptorDelegate<REQUEST, RESPONSE> {

    override fun invalidateRequestHeaders(
        requestHeaders: Map<String, String>?,
        networkLogBuilder: NetworkLogModel.Builder,
    ): Map<String, String>? {
        return requestHeadersInvalidators.invalidate(requestHeaders, networkLogBuilder)
    }

    override fun consumeRequestBody(
        requestHeaders: Map<String, String>,
        contentLength: Long,
        bodyFactory: () -> REQUEST,
        onBodyReady: (String?, Long?) -> Unit,
    ): REQUEST? {
        // Without an extractor nothing can be captured, so this returns null before the validator
        // runs, and bodyFactory and onBodyReady are never called.
        val requestBodyExtractor = requestBodyExtractor ?: return null
        // The validator yields a capture flag and an optional placeholder; a missing validator
        // also returns null silently.
        val (shouldCaptureRequestBody, bodyPlaceholder) =
            requestBodyCapturingValidator?.validate(requestHeaders, contentLength) ?: return null

        if (shouldCaptureRequestBody) {
            // bodyFactory runs only on this path, and the extractor's result is returned as is: a
            // wrapping stream from the wrapper extractors, or null when the extractor reads the
            // body itself.
            return requestBodyExtractor.extract(bodyFactory(), onBodyReady)
        } else {
            bodyPlaceholder?.let {
                // The size is null because the body was never read.
                onBodyReady(it, null)
            }

            return null
        }
    }

    override fun consumeResponseBody(
        responseHeaders: Map<String, String>,
        contentLength: Long,
        bodyFactory: () -> RESPONSE,
        onBodyReady: (String?, Long?) -> Unit,
    ): RESPONSE? {
        val responseBodyExtractor = responseBodyExtractor ?: return null
        // Mirrors the request path using the response validator and extractor.
        val (shouldCaptureResponseBody, bodyPlaceholder) =
            responseBodyCapturingValidator?.validate(responseHeaders, contentLength) ?: return null

        if (shouldCaptureResponseBody) {
            return responseBodyExtractor.extract(bodyFactory(), onBodyReady)
        } else {
            bodyPlaceholder?.let {
                onBodyReady(it, null)
            }

            return null
        }
    }
}
