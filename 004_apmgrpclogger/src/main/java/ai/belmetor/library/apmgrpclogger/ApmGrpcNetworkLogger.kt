package ai.belmetor.library.apmgrpclogger

import io.grpc.Channel
import io.grpc.Metadata
import io.grpc.Status

/**
 * Interface that intends to provide grpc requests and responses information to
 * BelmetorSDK's interceptors
 */
interface ApmGrpcNetworkLogger<ReqT,RespT> {
    /**
     * Every callback defaults to a no-op, so an implementation overrides only what it records.
     */
    fun start(channel: Channel?) {}
    fun setRequestHeaders(headers: Metadata?) {}
    fun setResponseHeaders(headers: Metadata?) {}
    fun addRequest(request: ReqT) {}
    fun addResponse(response: RespT) {}
    fun onClose(status: Status?, trailers: Metadata?) {}
    /**
     * By default the headers pass through unchanged.
     */
    fun injectExternalTraceIdIfPossible(originalRequestHeaders: Metadata?): Metadata? = originalRequestHeaders
}
