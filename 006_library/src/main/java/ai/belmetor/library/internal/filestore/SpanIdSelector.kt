package ai.belmetor.library.internal.filestore

internal class SpanIdSelector(
    private val spanId: String
) : SpanSelector {

    override fun invoke(input: Span): Directory? {
        // Exact, case-sensitive name match. The first match wins, and null means none.
        return input.directories.firstOrNull { it.name == spanId }
    }
}
