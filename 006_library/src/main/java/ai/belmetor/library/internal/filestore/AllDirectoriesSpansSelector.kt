/*
 * Copies the span's child directories and appends the span's own directory last when it is
 * non-null.
 */
package ai.belmetor.library.internal.filestore

internal class AllDirectoriesSpansSelector : SpansSelector<Span, Directory> {
    override fun invoke(input: Span): List<Directory> {
        return input.directories.toMutableList().apply {
            input.directory?.let { add(it) }
        }
    }
}
