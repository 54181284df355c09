/*
 * Writes each APM network log as one row of the apm_network_log table in the SDK's main database.
 * insert binds the log's fields in the same order as the INSERT statement lists its columns, so a
 * column added to one must be added to the other at the same position.
 */
package ai.belmetor.apm.networkinterception

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager

/** Keeps APM network logs in the SDK's main database, table `apm_network_log`, for their sync. */
object APMNetworkLogStore {
    /**
     * The twenty placeholders match the twenty columns one for one.
     */
    private const val INSERT =
        "INSERT INTO apm_network_log (url, method, start_time, duration, response_code, client_error_code, " +
            "error_message, server_side_error_message, request_headers, request_content_type, request_body_size, " +
            "request_body, response_headers, response_content_type, response_body_size, response_body, " +
            "graphql_query_name, grpc_method_name, w3c_generated_trace_id, w3c_captured_trace_id) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"

    @JvmStatic
    fun insert(log: APMNetworkLog) = with(log) {
        // Start time and duration are stored in the log's units, microseconds, without conversion.
        IBGDbManager.getInstance().execSQL(
            INSERT,
            arrayOf(
                url, method, startTime, totalDuration, responseCode, clientErrorCode,
                errorMessage, serverSideErrorMessage, requestHeaders, requestContentType, requestBodySize,
                requestBody, responseHeaders, responseContentType, responseBodySize, responseBody,
                graphQlQueryName, grpcMethodName, generatedW3CTraceId, capturedW3CTraceId,
            ),
        )
    }
}
