package ai.belmetor.library.internal.filestore

internal class LatestModifiedSelector(
    private val limit: Int
) : SpanSelector<Span, Directory> {

    // Once there are more directories than the limit, picks the least recently modified one.
    override fun invoke(input: Span): Directory? {
        val length = input.directories.size
        return if (length > limit) {
            // With limit 3 and 4 directories, the smallest lastModified wins. Ties go to the
            // earliest in list order.
            input.directories.minByOrNull {
                it.lastModified()
            }
        } else {
            null
        }
    }
}
