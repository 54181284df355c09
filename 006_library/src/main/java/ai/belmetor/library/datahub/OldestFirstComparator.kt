package ai.belmetor.library.datahub

import java.io.File

class OldestFirstComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        // Ascending lastModified puts the oldest batch first.
        return o1.lastModified().compareTo(o2.lastModified())
    }
}
