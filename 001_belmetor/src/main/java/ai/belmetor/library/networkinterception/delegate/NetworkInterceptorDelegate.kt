/*
 * Declares how an interceptor treats one exchange: it invalidates request headers against a log
 * builder, and consumes bodies through a lazy factory, passing the captured text and an optional
 * size to onBodyReady.
 */
package ai.belmetor.library.networkinterception.delegate

import ai.belmetor.library.networkinterception.model.NetworkLogModel

internal interface NetworkInterceptorDelegate<REQUEST, RESPONSE> {

    fun invalidateRequestHeaders(
        requestHeaders: Map<String, String>?,
        networkLogBuilder: NetworkLogModel.Builder
    ): Map<String, String>?

    fun consumeRequestBody(
        requestHeaders: Map<String, String>,
        contentLength: Long,
        bodyFactory: () -> REQUEST?,
        onBodyReady: (String, Long?) -> Unit
    ): REQUEST?

    fun consumeResponseBody(
        responseHeaders: Map<String, String>,
        contentLength: Long,
        bodyFactory: () -> RESPONSE?,
        onBodyReady: (String, Long?) -> Unit,
        url: String? = null
    ): RESPONSE?
}
