/*
 * Snapshot of the trace-ID header flags and the network log character limit.
 */
package ai.belmetor.library.internal.crossplatform

data class CoreFeaturesState(
    val isW3CExternalTraceIdEnabled: Boolean,
    val isAttachingGeneratedHeaderEnabled: Boolean,
    val isAttachingCapturedHeaderEnabled: Boolean,
    val networkLogCharLimit: Int,
)
