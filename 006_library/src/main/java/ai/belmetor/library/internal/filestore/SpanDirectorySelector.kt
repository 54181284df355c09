package ai.belmetor.library.internal.filestore

internal class SpanDirectorySelector : SpanSelector {
    /**
     * No existence check, unlike ExistingDirectorySelector.
     */
    override fun invoke(input: Span): Directory? {
        return input.directory
    }
}
