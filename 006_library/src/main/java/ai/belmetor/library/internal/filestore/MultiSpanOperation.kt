/*
 * Applies one file operation to every directory that a spans selector picks from a span,
 * collecting the results in selection order.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.ExtLogger
import ai.belmetor.library.util.extenstions.getOrLogAndReport

internal class MultiSpanOperation<In : Span, SpanDir : Directory, Out>(
    private val spansSelector: SpansSelector<In, SpanDir>,
    private val operation: FileOperation<SpanDir, Out>
) : FileOperation<In, List<Out>> {

    override fun invoke(input: In): List<Out> {
        return runCatching {
            ExtLogger.logDebug("[File Op] Operating on multi spans from parent $input")
            val directories = spansSelector.invoke(input)
            ExtLogger.logInfo("[File Op] Selected ${directories.size} spans for operations")

            // An exception on any directory abandons the whole list, and getOrLogAndReport gets
            // emptyList() as its default. Side effects already done on earlier directories stay.
            directories.map { operation.invoke(it) }
        }.getOrLogAndReport(
            defaultValue = emptyList(),
            message = ExtLogger.reportError("[File Op] Error while operating on multi spans")
        )
    }
}
