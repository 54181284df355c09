/*
 * Runs one directory operation over every span directory the selector returns and collects the
 * results in selector order. Any exception, from the selector or from a single operation, drops
 * all results and yields an empty list.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.logDWithThreadName
import ai.belmetor.library.util.extenstions.logVWithThreadName
import ai.belmetor.library.util.extenstions.prefixedWithT

internal class MultiSpanOperation<Out>(
    private val spansSelector: SpansSelector,
    private val operation: FileOperation<Directory, Out>
) : FileOperation<SpanParent, List<Out>> {
    override fun invoke(input: SpanParent) =
        runCatching {
            logDWithThreadName("[File Op] Operating on multi spans from parent $input")

            val selectedDirectories = spansSelector(input)
            logVWithThreadName("[File Op] Selected ${selectedDirectories.size} spans for operations")

            // Results line up one to one with the selected directories, and an empty selection
            // returns an empty list without calling the operation.
            selectedDirectories.map(operation::invoke)
        }.getOrLogAndReport(emptyList(), "[File Op] Error while operating on multi spans".prefixedWithT())
}
