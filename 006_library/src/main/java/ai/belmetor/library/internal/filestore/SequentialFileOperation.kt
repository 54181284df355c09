/*
 * Runs oldOperation and then newOperation on the same input, discarding the first result. An
 * exception from oldOperation skips newOperation.
 */
package ai.belmetor.library.internal.filestore

internal class SequentialFileOperation<In : Directory, Out>(
    private val oldOperation: FileOperation<In, Any?>,
    private val newOperation: FileOperation<In, Out>
) : FileOperation<In, Out> {

    override fun invoke(input: In): Out {
        oldOperation.invoke(input)
        return newOperation.invoke(input)
    }
}
