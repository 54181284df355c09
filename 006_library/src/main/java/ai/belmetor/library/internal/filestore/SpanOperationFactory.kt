package ai.belmetor.library.internal.filestore

/**
 * A factory that creates file operations that can be performed on a span.
 * @param spanSelector selects the span to perform the operation on
 * @param operation the operation to perform on the selected span
 */
internal class SpanOperationFactory<In : Span, SpanDir : Directory, Out>(
    private val spanSelector: SpanSelector<In, SpanDir>,
    private val operation: FileOperation<SpanDir, Out>,
) {
    /**
     * Each call builds a new SpanFileOperation from the same selector and operation.
     */
    fun createOperation() = SpanFileOperation(spanSelector, operation)

    /**
     * A null parent span skips the operation and returns null.
     */
    fun buildAndExecute(parentSpan: In?) = parentSpan?.let { createOperation()(it) }
}
