/*
 * Keeps only the child directories whose name appears in idsList, in the span's own order.
 */
package ai.belmetor.library.internal.filestore

internal class NamedSpansSelector(
    private val idsList: List<String>
) : SpansSelector<Span, Directory> {

    override fun invoke(input: Span): List<Directory> {
        return input.directories.filter { idsList.contains(it.name) }
    }
}
