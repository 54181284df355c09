@file:JvmName("TraceResolverKt")

package ai.belmetor.core.client

/** Copy buffer size for the trace count and stream passes. */
private const val TRACE_BUFFER_SIZE = 8 * 1024
