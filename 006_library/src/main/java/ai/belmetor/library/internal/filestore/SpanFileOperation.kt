package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.ExtLogger
import ai.belmetor.library.util.extenstions.getOrLogAndReport

/**
 * A file operation that runs [operation] on the span directory chosen by [spanSelector].
 * @param spanSelector selects the span directory to perform the operation on
 * @param operation the operation to perform on the selected span directory
 */
internal class SpanFileOperation<In : Span, SpanDir : Directory, Out>(
    private val spanSelector: SpanSelector<In, SpanDir>,
    private val operation: FileOperation<SpanDir, Out>,
) : FileOperation<In, Out?> {
    /**
     * Any exception from the selector or the operation is logged and reported, and the call then
     * returns null instead of throwing.
     */
    override operator fun invoke(input: In) = runCatching {
        ExtLogger.logDebug("[File Op] Operating on a span from parent $input")
        val selectedSpan = spanSelector(input)
        if (selectedSpan != null) {
            ExtLogger.logVerbose("[File Op] Selected span directory $selectedSpan for operations")
            val result = operation(selectedSpan)
            // A null from either the selector or the operation gives a null result, with the same
            // debug message for both.
            if (result == null) {
                ExtLogger.logDebug("[File Op] Span selector produced null or operation result is null")
            }
            result
        } else {
            ExtLogger.logDebug("[File Op] Span selector produced null or operation result is null")
            null
        }
    }.getOrLogAndReport(null, ExtLogger.formatLogMessage("[File Op] Error while operating on span"))
}
