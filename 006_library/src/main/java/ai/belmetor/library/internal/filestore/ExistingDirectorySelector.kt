/*
 * Yields the span's own directory only when it is non-null and exists() is true, otherwise null.
 */
package ai.belmetor.library.internal.filestore

internal class ExistingDirectorySelector : SpanSelector<Span, Directory> {
    override fun invoke(input: Span): Directory? {
        val directory = input.directory ?: return null
        return if (directory.exists()) {
            directory
        } else {
            null
        }
    }
}
