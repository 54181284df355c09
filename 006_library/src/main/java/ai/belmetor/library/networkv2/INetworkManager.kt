package ai.belmetor.library.networkv2

import ai.belmetor.library.networkv2.request.Request

/**
 * The SDK's own HTTP client. Types: 1 normal (parameters as query or JSON body), 2 multipart upload,
 * 3 file download. Codes from 400 on reach [Request.Callbacks.onFailed] as a [RequestException]
 * (429: [RateLimitedException]); other codes reach onSucceeded with the code, body and headers.
 */
interface INetworkManager {
    /** Queues [request] behind the earlier requests of [feature], off the calling thread. */
    fun doRequest(feature: String, type: Int, request: Request, callbacks: Request.Callbacks<RequestResponse, Throwable>)

    /** Runs [request] on the calling thread; the callbacks run before it returns. */
    fun doRequestOnSameThread(type: Int, request: Request, callbacks: Request.Callbacks<RequestResponse, Throwable>)
}
