/*
 * Records one gRPC call into an APMNetworkLogWrapper. start stamps the start time and builds a URL
 * from the channel authority and service name. The header callbacks fill content types only while
 * they are still unset, and addRequest/addResponse add each message's marshalled byte count.
 * onClose works out the duration, sorts the outcome into a client-side error or a server
 * error/success, applies content-type fallbacks and inserts the log with the gRPC sanitizer.
 * responseHeadersReceived, set by setResponseHeaders, is read in onClose, so headers must be
 * reported before close for that check to count them. Exceptions are caught and logged rather than
 * thrown.
 */
package ai.belmetor.library.apmgrpclogger

import ai.belmetor.apm.di.InterceptorsServiceLocator
import ai.belmetor.apm.networkinterception.APMNetworkLogWrapper
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.util.BelmetorSDKLogger
import io.grpc.Channel
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status

/**
 * One instance holds the state of a single call; with a null method the URL contains "null" and
 * body sizes add 0.
 */
class ApmGrpcNetworkLoggerImpl<ReqT,RespT>(
    private val networkLogWrapper: APMNetworkLogWrapper,
    private val method: MethodDescriptor<ReqT, RespT>?
) : ApmGrpcNetworkLogger<ReqT,RespT> {
    /**
     * Zero means start has not run yet; the guard in start relies on this so only the first call
     * sets timing and URL.
     */
    private var startTimeMillis: Long = 0
    private var responseHeadersReceived = false

    init {
        networkLogWrapper.method = null // there is no suitable mapping to http method in grpc call
    }

    override fun start(channel: Channel?) {
        if (startTimeMillis == 0L) {
            try {
                // Kept in milliseconds for the duration subtraction in onClose; the wrapper gets
                // it times 1000, e.g. 1500 ms becomes 1500000.
                startTimeMillis = System.currentTimeMillis()
                // start time is stored in microseconds
                networkLogWrapper.startTime = startTimeMillis * 1000
                networkLogWrapper.url = ("$GRPC_URL_SCHEME://${channel?.authority()}$GRPC_URL_LAST_PATH_SEGMENT${method?.serviceName}")
                networkLogWrapper.grpcMethodName = method?.bareMethodName
            } catch (exc: Exception) {
                BelmetorSDKLogger.e(
                    Constants.LOG_TAG,
                    "Failed to generate URL or method name",
                    exc
                )
            }
        }
    }

    override fun setRequestHeaders(headers: Metadata?) {
        try {
            // Keeps the first non-null content type, so later header sets never overwrite it.
            networkLogWrapper.requestContentType =
                networkLogWrapper.requestContentType ?: headers?.getContentType()

        } catch (exc: Exception) {
            BelmetorSDKLogger.e(
                Constants.LOG_TAG,
                "Failed to fetch request header content-type",
                exc
            )
        }

    }

    override fun setResponseHeaders(headers: Metadata?) {
        // Set before the try so a failure reading the content type still counts as headers
        // received in didNotReceiveFromServer.
        responseHeadersReceived = true
        try {
            networkLogWrapper.responseContentType = networkLogWrapper.responseContentType
                ?: headers?.getContentType()
        } catch (exc: Exception) {
            BelmetorSDKLogger.e(
                Constants.LOG_TAG,
                "Failed to fetch response header content-type",
                exc
            )
        }
    }

    override fun addRequest(request: ReqT) {
        try {
            // Re-serialises the message with the method's marshaller and adds its byte length, so
            // streamed messages accumulate: two 120-byte messages give 240. The whole message is
            // read into memory, hence the OutOfMemoryError branch.
            networkLogWrapper.requestBodySize+=method?.requestMarshaller?.stream(request)?.use { stream ->
                stream.readBytes().size.toLong()
            } ?: 0L
        } catch (outOfMemory: OutOfMemoryError) {
            InstabugCore.reportError(outOfMemory, "Not enough memory to calculate request body size")
            BelmetorSDKLogger.e(Constants.LOG_TAG, "Not enough memory to calculate request body size", outOfMemory)
        } catch (e: Exception) {
            BelmetorSDKLogger.e(Constants.LOG_TAG, "Failed to calculate request body size", e)
        }
    }

    override fun addResponse(response: RespT) {
        try {
            // Same accumulation as addRequest, using the response marshaller.
            networkLogWrapper.responseBodySize+=method?.responseMarshaller?.stream(response)?.use { stream ->
                stream.readBytes().size.toLong()
            } ?: 0L
        } catch (outOfMemory: OutOfMemoryError) {
            InstabugCore.reportError(outOfMemory, "Not enough memory to calculate response body size")
            BelmetorSDKLogger.e(Constants.LOG_TAG, "Not enough memory to calculate response body size", outOfMemory)
        } catch (e: Exception) {
            BelmetorSDKLogger.e(Constants.LOG_TAG, "Failed to calculate response body size", e)
        }
    }

    override fun onClose(status: Status?, trailers: Metadata?) {
        try {
            // Duration is written only while the wrapper still holds 0, so an existing duration is
            // kept.
            markRequestEndTimeHereIfPossible()
            // -1 stands for a missing status; errorMessage is the code's enum name, e.g.
            // "UNAVAILABLE", or null without a status.
            val statusCode = status?.code?.value() ?: -1
            val errorMessage = status?.code?.name

            // A null status counts as failed and, having no error source, is judged only by what
            // arrived from the server.
            if(didRequestSucceed(status).not() && isClientSideError(status, trailers)){
                networkLogWrapper.clientErrorCode = statusCode
                networkLogWrapper.responseCode = UNVAILABLE_STATUS_CODE
                networkLogWrapper.errorMessage = errorMessage
            }else{
                // request failed with server-side error or succeeded
                if(didRequestSucceed(status).not()){
                    // Trailers supply the content type only when response headers did not.
                    networkLogWrapper.responseContentType = networkLogWrapper.responseContentType ?: trailers?.getContentType()
                    networkLogWrapper.serverSideErrorMessage = errorMessage
                }// else it may succeed without headers or trailers received
                // Success and server errors both store the gRPC code here; OK gives 0.
                networkLogWrapper.responseCode = statusCode
                networkLogWrapper.clientErrorCode = UNVAILABLE_STATUS_CODE

                // The application/grpc fallback is applied only in this branch; a client-side
                // error keeps whatever response type was set.
                updateMissingResponseContentType()
            }
            // Runs after the response fallback, so in the success/server branch a missing request
            // type copies the response type.
            updateMissingRequestContentType()

            // The log is stored only here, after all fields are set; an exception earlier in
            // onClose skips the insert.
            networkLogWrapper.insert(null, InterceptorsServiceLocator.getGrpcSanitizer())
        } catch (outOfMemory: OutOfMemoryError) {
            InstabugCore.reportError(outOfMemory, "Not enough memory to intercept request close")
            BelmetorSDKLogger.e(Constants.LOG_TAG, "Not enough memory to intercept request close", outOfMemory)
        } catch (exc: Exception) {
            BelmetorSDKLogger.e(
                Constants.LOG_TAG,
                "Failed to intercept request close",
                exc
            )
        }
    }

    private fun updateMissingResponseContentType(){
        if (networkLogWrapper.responseContentType == null) {
            networkLogWrapper.responseContentType = CONTENT_TYPE_FALLBACK
        }
    }

    private fun updateMissingRequestContentType(){
        if (networkLogWrapper.requestContentType == null) {
            networkLogWrapper.requestContentType = networkLogWrapper.responseContentType
                ?: CONTENT_TYPE_FALLBACK
        }
    }

    private fun markRequestEndTimeHereIfPossible() {
        val endTimeMillis = System.currentTimeMillis()
        if (networkLogWrapper.totalDuration == 0L) {
            networkLogWrapper.totalDuration = endTimeMillis - startTimeMillis
        }
    }

    private fun isClientSideError(status: Status?, trailers: Metadata?): Boolean {
        // SERVER and CLIENT decide directly; BOTH or no source falls back to whether anything came
        // from the server.
        return when (status?.getErrorSource()) {
            ErrorCodeTrigger.SERVER -> false
            ErrorCodeTrigger.CLIENT -> true
            ErrorCodeTrigger.BOTH, null -> {
                // In GRPC failure is either signaled by status or trailers
                // (headers exists only for success case but trailers exist for both)
                // In some race conditions,
                // e.g. client closing connection instead of the server closing connection
                // the trailers are empty
                return didNotReceiveFromServer(trailers)
            }
        }
    }

    private fun didRequestSucceed(status: Status?) = status?.isOk ?: false

    private fun didNotReceiveFromServer(trailers: Metadata?): Boolean {
        // True only when no response headers arrived and trailers are empty; either one makes the
        // outcome server-side.
        return responseHeadersReceived.not() && trailers.isEmpty()
    }

    override fun injectExternalTraceIdIfPossible(originalRequestHeaders: Metadata?): Metadata? {
        // Any throwable inside is reported and the original headers are returned unchanged.
        return runCatching {
            val newHeaders =
                networkLogWrapper.getInjectableHeader(originalRequestHeaders?.getTraceParent())
            var externalTraceId: Metadata? = originalRequestHeaders
            if (newHeaders != null)
                externalTraceId =
                    originalRequestHeaders.getNewHeadersWithExternalTraceId(newHeaders)
                        ?: originalRequestHeaders

            externalTraceId
        }.onFailure {
            IBGDiagnostics.reportNonFatal(
                it,
                "BelmetorAPMGrpcInterceptor Error occurred while injecting \"BELMETOR-TRACE-ID\""
            )
        }.getOrElse { originalRequestHeaders }
    }

    private fun Metadata?.getNewHeadersWithExternalTraceId(newHeaders: List<Pair<String, String>>): Metadata {
        // Builds new Metadata instead of changing the caller's: existing entries are merged first,
        // then each pair is added with an ASCII key. put appends, so a key already present ends up
        // with both values.
        val updatedMetadata = Metadata()
        this?.let { updatedMetadata.merge(it) }
        newHeaders.forEach {
            val key = Metadata.Key.of(it.first, Metadata.ASCII_STRING_MARSHALLER)
            updatedMetadata.put(key, it.second)
        }
        return updatedMetadata
    }

    companion object{

        // grpc url scheme
        private const val GRPC_URL_SCHEME = "grpc"
        private const val GRPC_URL_LAST_PATH_SEGMENT = "/"

        /**
         * Marks the code field that does not apply: responseCode for client-side errors,
         * clientErrorCode otherwise.
         */
        private const val UNVAILABLE_STATUS_CODE = -1

        private const val CONTENT_TYPE_FALLBACK = "application/grpc"
    }
}
