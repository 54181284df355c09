package ai.belmetor.library.networkinterception.delegate

import ai.belmetor.library.networkinterception.model.NetworkLogModel

/**
 * Defines the core behavior for network traffic interception.
 *
 * It handles header invalidation, request body capturing, and response body
 * capturing for logging network traffic.
 *
 * @param REQUEST The request body type
 * @param RESPONSE The response body type
 */
internal interface NetworkInterceptorDelegate<REQUEST, RESPONSE> {

    /**
     * Processes and potentially modifies request headers according to configured rules.
     *
     * @param requestHeaders Map of request headers to be processed
     * @param networkLogBuilder Builder for the current network log
     * @return A map of sanitized/invalidated headers suitable for logging
     */
    fun invalidateRequestHeaders(
        requestHeaders: Map<String, String>?,
        networkLogBuilder: NetworkLogModel.Builder
    ): Map<String, String>?

    /**
     * Processes the request body for logging, handling validation and capturing.
     *
     * @param requestHeaders The request headers
     * @param contentLength The content length of the request body
     * @param bodyFactory A factory function that creates the request body object
     * @param onBodyReady Callback to be invoked when processed request body is ready
     * @return The body produced by the extractor, or null if the body is not captured
     */
    fun consumeRequestBody(
        requestHeaders: Map<String, String>,
        contentLength: Long,
        bodyFactory: () -> REQUEST,
        onBodyReady: (String?, Long?) -> Unit
    ): REQUEST?

    /**
     * Processes the response body for logging, handling validation and capturing.
     *
     * @param responseHeaders The response headers
     * @param contentLength The content length of the response body
     * @param bodyFactory A factory function that creates the response object
     * @param onBodyReady Callback to be invoked when processed response body is ready
     * @return The body produced by the extractor, or null if the body is not captured
     */
    fun consumeResponseBody(
        responseHeaders: Map<String, String>,
        contentLength: Long,
        bodyFactory: () -> RESPONSE,
        onBodyReady: (String?, Long?) -> Unit
    ): RESPONSE?
}
