package ai.belmetor.apm.model

import ai.belmetor.library.apmokhttplogger.model.NetworkLog

/** One APM network log (OkHttp or gRPC); times in microseconds, headers as JSON text. */
class APMNetworkLog : NetworkLog {
    override var startNanoTime: Long = 0
    override var endNanoTime: Long = 0
    var method: String? = null
    var url: String? = null
    var startTime: Long = 0
    var totalDuration: Long = 0
    var requestHeaders: String? = null
    var requestContentType: String? = null
    var requestBodySize: Long = 0
    var requestBody: String? = null
    var responseCode: Int = 0
    var clientErrorCode: Int = 0
    var errorMessage: String? = null
    var serverSideErrorMessage: String? = null
    var responseHeaders: String? = null
    var responseContentType: String? = null
    var responseBodySize: Long = 0
    var responseBody: String? = null
    var graphQlQueryName: String? = null
    var grpcMethodName: String? = null

    /** The W3C trace ids kept for sync: the one the SDK generated, or the one the request carried. */
    var generatedW3CTraceId: String? = null
    var capturedW3CTraceId: String? = null
}
