/*
 * Returns the first child directory whose name equals spanId, or null; the cast to SpanDir is
 * unchecked.
 */
package ai.belmetor.library.internal.filestore

internal class SpanIdSelector<In : Span, SpanDir : Directory>(
    private val spanId: String
) : SpanSelector<In, SpanDir> {

    override fun invoke(input: In): SpanDir? {
        @Suppress("UNCHECKED_CAST")
        return input.directories.firstOrNull { it.name == spanId } as SpanDir?
    }
}
