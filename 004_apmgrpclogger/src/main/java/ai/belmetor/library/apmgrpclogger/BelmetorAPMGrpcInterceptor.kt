/*
 * Wraps each gRPC client call so its logger sees the outgoing headers and messages, then the
 * incoming headers, messages and close status. Each step reaches the logger before it is forwarded
 * to the call or the app's listener. The logger is chosen once per call at interception time, so a
 * change in capture settings affects only calls made afterwards.
 */
package ai.belmetor.library.apmgrpclogger

import ai.belmetor.apm.networkinterception.APMNetworkLogWrapper
import ai.belmetor.apm.networking.ApmNetworkInterceptorHelper
import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ForwardingClientCall
import io.grpc.ForwardingClientCallListener
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status

/**
 * The app adds it to its gRPC channel: each call gets its own [ApmGrpcNetworkLogger], which stores
 * one APM network log when the call closes. Calls go through untouched while capture is off.
 */
class BelmetorAPMGrpcInterceptor : ClientInterceptor {
    override fun <ReqT, RespT> interceptCall(
        method: MethodDescriptor<ReqT, RespT>,
        callOptions: CallOptions,
        next: Channel,
    ): ClientCall<ReqT, RespT> {
        val logger: ApmGrpcNetworkLogger<ReqT, RespT> =
            if (ApmNetworkInterceptorHelper.isNativeInterceptionEnabled()) {
                ApmGrpcNetworkLoggerImpl(APMNetworkLogWrapper(), method)
            } else {
                EmptyApmGrpcNetworkLogger()
            }
        return object : ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
            override fun start(responseListener: Listener<RespT>, headers: Metadata) {
                // The logger starts before any header work. The headers returned by injection are
                // both logged and sent, so the log matches what goes out; when injection returns
                // null, the original headers are used.
                logger.start(next)
                val requestHeaders = logger.injectExternalTraceIdIfPossible(headers) ?: headers
                logger.setRequestHeaders(requestHeaders)
                super.start(
                    object : ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
                        override fun onHeaders(headers: Metadata) {
                            logger.setResponseHeaders(headers)
                            super.onHeaders(headers)
                        }

                        override fun onMessage(message: RespT) {
                            logger.addResponse(message)
                            super.onMessage(message)
                        }

                        // The logger gets the status and trailers before the app's listener does.
                        override fun onClose(status: Status, trailers: Metadata) {
                            logger.onClose(status, trailers)
                            super.onClose(status, trailers)
                        }
                    },
                    requestHeaders,
                )
            }

            /**
             * Each outgoing message is recorded before it is sent, so a streaming call passes here
             * once per message.
             */
            override fun sendMessage(message: ReqT) {
                logger.addRequest(message)
                super.sendMessage(message)
            }
        }
    }
}
