package ai.belmetor.library.internal.filestore

/**
 * A factory that creates file operations that can be performed on a span.
 * @param spanSelector selects the span to perform the operation on
 * @param operation the operation to perform on the selected span
 */
internal class SpanOperationFactory(
    private val spanSelector: SpanSelector,
    private val operation: FileOperation,
) {
    /**
     * Each call builds a new SpanFileOperation from the same selector and operation.
     */
    fun createOperation() = SpanFileOperation(spanSelector, operation)

    /**
     * A null parent span skips the operation and returns null.
     */
    fun operateOnSpan(parentSpan: Span?) = parentSpan?.let { createOperation()(it) }
}
