package ai.belmetor.apm.networkinterception

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.library.di.ServiceLocator
import ai.belmetor.library.sanitize.Sanitizer

/** What a gRPC call's logger collects (start in microseconds, duration in milliseconds), stored as an APM log by [insert]. */
class APMNetworkLogWrapper {
    var method: String? = null
    var startTime: Long = 0
    var url: String? = null
    var grpcMethodName: String? = null
    var requestContentType: String? = null
    var responseContentType: String? = null
    var requestBodySize: Long = 0
    var responseBodySize: Long = 0
    var clientErrorCode: Int = -1
    var responseCode: Int = -1
    var errorMessage: String? = null
    var serverSideErrorMessage: String? = null
    var totalDuration: Long = 0
    private var generatedW3CTraceId: String? = null
    private var capturedW3CTraceId: String? = null

    /** The W3C headers to add to the call, given the `traceparent` it already has; null when none. */
    fun getInjectableHeader(traceParent: String?): List<Pair<String, String>>? {
        val info = ServiceLocator.getW3CExternalTraceIdInfoFactory()
            .create(traceParent?.let { mapOf("traceparent" to it) }) ?: return null
        generatedW3CTraceId = info.syncableGeneratedTraceId
        capturedW3CTraceId = info.syncableCapturedTraceId
        return info.headers?.toList()
    }

    /** Stores the log unless [sanitizer] drops it; [exception] names the error when there is one. */
    fun insert(exception: Exception?, sanitizer: Sanitizer<APMNetworkLog>?) {
        val log = APMNetworkLog().also {
            it.method = method
            it.startTime = startTime
            it.url = url
            it.grpcMethodName = grpcMethodName
            it.requestContentType = requestContentType
            it.responseContentType = responseContentType
            it.requestBodySize = requestBodySize
            it.responseBodySize = responseBodySize
            it.clientErrorCode = clientErrorCode
            it.responseCode = responseCode
            it.errorMessage = exception?.javaClass?.simpleName ?: errorMessage
            it.serverSideErrorMessage = serverSideErrorMessage
            it.totalDuration = totalDuration * 1000
            it.generatedW3CTraceId = generatedW3CTraceId
            it.capturedW3CTraceId = capturedW3CTraceId
        }
        (if (sanitizer == null) log else sanitizer.sanitize(log))?.let { APMNetworkLogStore.insert(it) }
    }
}
