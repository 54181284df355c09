package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.ExtLogger
import ai.belmetor.library.util.extenstions.getOrLogAndReport

internal class MultiSpanOperation(
    private val spansSelector: SpansSelector,
    private val operation: FileOperation<Directory, Any?>
) : FileOperation<Span, List<Any?>> {

    /**
     * Gives one result per selected directory, in selection order. An exception escaping any
     * operation drops every result and returns an empty list.
     */
    override fun invoke(input: Span): List<Any?> {
        return runCatching {
            ExtLogger.logDebug("[File Op] Operating on multi spans from parent $input")
            val directories = spansSelector.invoke(input)
            ExtLogger.logInfo("[File Op] Selected ${directories.size} spans for operations")

            directories.map { operation.invoke(it) }
        }.getOrLogAndReport(
            defaultValue = emptyList(),
            logger = ExtLogger.reportError("[File Op] Error while operating on multi spans")
        )
    }
}
