package ai.belmetor.library.visualusersteps

import java.io.File

// Orders files from the most to the least recently modified
internal class LastModifiedComparator : Comparator<File> {
    /**
     * Arguments are swapped to sort newest first; equal timestamps compare as 0.
     */
    override fun compare(first: File, second: File): Int =
        compareValues(second.lastModified(), first.lastModified())
}
