package ai.belmetor.core.transport.http

import ai.belmetor.core.transport.model.EnvelopeContext
import java.io.InputStream

/**
 * Represents an HTTP request for network transport.
 *
 * @property endpoint The URL to send the request to.
 * @property headers A map of headers to include in the request.
 * @property bodyStream An input stream to read the body of the request.
 * @property context The envelope context that will be used to inject the headers.
 */
internal data class TransportRequest(
    val endpoint: String,
    val headers: Map<String, String>,
    val bodyStream: () -> InputStream,
    val context: EnvelopeContext
)
