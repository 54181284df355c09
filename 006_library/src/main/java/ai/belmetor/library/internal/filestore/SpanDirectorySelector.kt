/*
 * Yields the span's own directory, or null when the span has none.
 */
package ai.belmetor.library.internal.filestore

internal class SpanDirectorySelector : SpanSelector<Span, Directory> {
    override fun invoke(input: Span): Directory? {
        return input.directory
    }
}
