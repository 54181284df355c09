/*
 * Orders files by last-modified time in descending order, so the newest file comes first.
 */
package ai.belmetor.library.datahub

import java.io.File

class NewestFirstComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return o2.lastModified().compareTo(o1.lastModified())
    }
}
