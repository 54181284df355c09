package ai.belmetor.core.transport.http

/** Sends one envelope request and returns its response. */
internal interface HttpClient {
    fun send(request: TransportRequest): TransportResponse
}
