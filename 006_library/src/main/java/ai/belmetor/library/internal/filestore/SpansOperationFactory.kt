package ai.belmetor.library.internal.filestore

/**
 * A factory that creates file operations that can be performed on a set of spans.
 * @param spansSelector the spans to perform the operation on
 * @param operation the operation to perform on the selected files
 */
internal class SpansOperationFactory<In : Span, SpanDir : Directory, Out>(
    private val spansSelector: SpansSelector<In, SpanDir>,
    private val operation: FileOperation<SpanDir, Out>,
) {
    /**
     * Each call builds a new MultiSpanOperation from the same selector and operation.
     */
    fun createOperation() = MultiSpanOperation(spansSelector, operation)

    /**
     * A null parent span skips the operation and returns null.
     */
    fun buildAndExecute(parentSpan: In?) = parentSpan?.let { createOperation()(it) }
}
