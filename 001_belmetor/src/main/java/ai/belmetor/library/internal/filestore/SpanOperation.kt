/*
 * Picks a single span directory from a span parent and applies a directory operation to it, the
 * one-span counterpart of MultiSpanOperation. No span, a null result or a thrown exception all end
 * as null.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.logDWithThreadName
import ai.belmetor.library.util.extenstions.logVWithThreadName
import ai.belmetor.library.util.extenstions.prefixedWithT

internal class SpanOperation<Out>(
    private val spanSelector: SpanSelector,
    private val operation: FileOperation<Directory, Out>
) : FileOperation<SpanParent, Out?> {
    override fun invoke(input: SpanParent) = runCatching {
        logDWithThreadName("[File Op] Operating on a span from parent $input")

        // Because the elvis follows let, a null returned by operation also takes the no-span
        // branch and is logged with the same message.
        spanSelector(input)?.let {
            logVWithThreadName("[File Op] Selected span directory $it for operations")

            operation(it)
        } ?: run {
            logDWithThreadName("[File Op] Span selector produced null or operation result is null")
            null
        }
    }.getOrLogAndReport(null, "[File Op] Error while operating on span".prefixedWithT())
}
