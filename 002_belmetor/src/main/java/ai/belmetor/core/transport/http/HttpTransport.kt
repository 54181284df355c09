package ai.belmetor.core.transport.http

import ai.belmetor.core.networking.HttpMethod
import ai.belmetor.core.networking.HttpRequest
import ai.belmetor.core.networking.InterruptedNetworkException
import ai.belmetor.core.networking.NetworkException
import ai.belmetor.core.networking.OfflineBehavior
import ai.belmetor.core.networking.RequestBody

/**
 * An [HttpClient] implementation built on the SDK's networking stack.
 *
 * This transport bridges the gap between the comprehensive [ai.belmetor.core.networking.HttpClient]
 * from the SDK's networking layer and the simpler transport needs of the
 * envelope processing system.
 *
 * @param httpClient The underlying SDK [ai.belmetor.core.networking.HttpClient] used to execute network
 *   requests.
 */
internal class HttpTransport(
    private val httpClient: ai.belmetor.core.networking.HttpClient
) : HttpClient {

    companion object {
        /**
         * The content type for envelope data.
         */
        private const val ENVELOPE_CONTENT_TYPE = "application/x-belmetor-envelope-v1"
    }

    override fun send(request: TransportRequest): TransportResponse {
        // Each call to the lambda calls request.bodyStream() again. The stream is opened only when
        // the networking layer reads the body, not while the request is built.
        val body = {
            request.bodyStream()
        }

        val httpRequest = HttpRequest.HttpRequestBuilder()
            .setMethod(HttpMethod.POST)
            .setEndpoint(request.endpoint)
            .addHeaders(request.headers)
            .setBody(
                RequestBody.create(
                    contentType = ENVELOPE_CONTENT_TYPE,
                    open = body
                )
            )
            .build()

        return try {
            // HeaderInjector adds the context headers for this request only. Any header already in
            // request.headers overrides the injected one.
            val response = httpClient.execute(
                httpRequest,
                HeaderInjector(request.context),
                OfflineBehavior.WaitIndefinitely
            )
            TransportResponse(
                statusCode = response.statusCode,
                headers = response.headers,
                body = response.body
            )
        } catch (ire: InterruptedNetworkException) {
            // Interruption becomes InterruptedException, separate from HttpException, with a
            // fallback message when there is none. Exceptions other than NetworkException
            // propagate unchanged.
            throw InterruptedException(ire.message ?: "Transport interrupted while awaiting connectivity")
        } catch (ne: NetworkException) {
            throw HttpException("Networking failure during envelope transmission", ne)
        }
    }
}
