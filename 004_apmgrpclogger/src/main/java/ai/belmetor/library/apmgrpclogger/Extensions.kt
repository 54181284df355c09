/*
 * Helpers for the gRPC logger that classify a failed call's status by which side triggers it and
 * read the content-type and traceparent headers from metadata without throwing. They also test
 * whether metadata, possibly null, holds no keys.
 */
package ai.belmetor.library.apmgrpclogger

import ai.belmetor.library.apmgrpclogger.ErrorCodeTrigger.BOTH
import ai.belmetor.library.apmgrpclogger.ErrorCodeTrigger.CLIENT
import ai.belmetor.library.apmgrpclogger.ErrorCodeTrigger.SERVER
import ai.belmetor.library.util.BelmetorSDKLogger
import io.grpc.Metadata
import io.grpc.Status

// Maps each gRPC status code value to the side that triggers it
private val statusCodesSources =
    mapOf(
        Status.Code.CANCELLED.value() to BOTH,
        Status.Code.UNKNOWN.value() to BOTH,
        Status.Code.INVALID_ARGUMENT.value() to CLIENT,
        Status.Code.DEADLINE_EXCEEDED.value() to CLIENT,
        Status.Code.NOT_FOUND.value() to CLIENT,
        Status.Code.ALREADY_EXISTS.value() to CLIENT,
        Status.Code.PERMISSION_DENIED.value() to CLIENT,
        Status.Code.RESOURCE_EXHAUSTED.value() to BOTH,
        Status.Code.FAILED_PRECONDITION.value() to SERVER,
        Status.Code.ABORTED.value() to SERVER,
        Status.Code.OUT_OF_RANGE.value() to SERVER,
        Status.Code.UNIMPLEMENTED.value() to SERVER,
        Status.Code.INTERNAL.value() to BOTH,
        Status.Code.UNAVAILABLE.value() to BOTH,
        Status.Code.DATA_LOSS.value() to SERVER,
        Status.Code.UNAUTHENTICATED.value() to SERVER,
    )

/**
 * Lookup uses the numeric code value; any code missing from the map, OK among them, falls back to
 * BOTH.
 */
internal fun Status.getErrorSource(): ErrorCodeTrigger =
    statusCodesSources[this.code.value()] ?: BOTH

private const val CONTENT_TYPE = "CONTENT-TYPE"
private const val TRACE_PARENT_HEADER = "traceparent"

/**
 * Metadata.get returns null when the header is absent, and any exception from building the key or
 * reading it also yields null, so callers only ever handle null.
 */
internal fun Metadata.getContentType(): String? =
    try {
        this.get(
            Metadata.Key.of(
                CONTENT_TYPE,
                Metadata.ASCII_STRING_MARSHALLER,
            ),
        )
    } catch (exc: Exception) {
        null
    }

/**
 * Unlike getContentType, a failure here is logged before null is returned; when the header appears
 * several times, get yields the last value added.
 */
internal fun Metadata.getTraceParent() =
    runCatching {
        this.get(
            Metadata.Key.of(
                TRACE_PARENT_HEADER,
                Metadata.ASCII_STRING_MARSHALLER,
            ),
        )
    }.onFailure { exc ->
        BelmetorSDKLogger.e("ApmGrpcNetworkLogger", "[Grpc] Error while getting traceparent header", exc)
    }.getOrNull()

internal fun Metadata?.isEmpty(): Boolean {
    // A null receiver or metadata with no keys both give size 0, so both count as empty.
    val size = this?.keys()?.size ?: 0
    return size == 0
}
