package ai.belmetor.library.internal.filestore

/**
 * A factory that creates file operations that can be performed on a set of spans.
 * @param spansSelector the spans to perform the operation on
 * @param operation the operation to perform on the selected files
 */
internal class SpansOperationFactory(
    private val spansSelector: SpansSelector,
    private val operation: FileOperation,
) {
    /**
     * Each call builds a new MultiSpanOperation from the same selector and operation.
     */
    fun createOperation() = MultiSpanOperation(spansSelector, operation)

    /**
     * A null parent span skips the operation and returns null.
     */
    fun operateOnSpans(parentSpan: Span?) = parentSpan?.let { createOperation()(it) }
}
