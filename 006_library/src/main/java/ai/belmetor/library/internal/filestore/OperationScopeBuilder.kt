/*
 * Wraps a file operation so it can be composed step by step: inDirectory scopes it to a selected
 * directory, continueWith chains another operation on the same input, and onSpan or onMultiSpans
 * hand it to factories that target span directories. buildAndExecute does nothing and returns null
 * when the input is null.
 */
package ai.belmetor.library.internal.filestore

internal class OperationScopeBuilder<OpIn : Directory, OpOut>(private val operation: FileOperation<OpIn, OpOut>) {


    fun inDirectory(directorySelector: DirectorySelector): OperationScopeBuilder<Directory, OpOut?> =
        OperationScopeBuilder(
            SelectedDirectoryOperation(directorySelector, operation)
        )

    fun <NOpOut> continueWith(newOperation: FileOperation<OpIn, NOpOut>) = OperationScopeBuilder(
        SequentialFileOperation(operation, newOperation)
    )

    fun <SpansDir : Span> onSpan(spanSelector: SpanSelector<SpansDir, OpIn>) = SpanOperationFactory(
        spanSelector, operation
    )

    fun <SpansDir : Span> onMultiSpans(spanSelector: SpansSelector<SpansDir, OpIn>) =
        SpansOperationFactory(
            spanSelector, operation
        )

    fun build() = operation

    fun buildAndExecute(input: OpIn?) = input?.run { build().invoke(this) }
}
