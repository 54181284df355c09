/*
 * No-op logger: callbacks do nothing and request headers pass through unchanged.
 */
package ai.belmetor.library.apmgrpclogger

class EmptyApmGrpcNetworkLogger<ReqT, RespT> : ApmGrpcNetworkLogger<ReqT, RespT>
