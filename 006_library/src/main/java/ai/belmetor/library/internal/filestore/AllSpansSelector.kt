/*
 * Returns the span's child directories as they are, leaving out the span's own directory.
 */
package ai.belmetor.library.internal.filestore

internal class AllSpansSelector : SpansSelector<Span, Directory> {
    override fun invoke(input: Span): List<Directory> {
        return input.directories
    }
}
