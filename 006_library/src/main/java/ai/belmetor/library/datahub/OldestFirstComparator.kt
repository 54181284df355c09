package ai.belmetor.library.datahub

import java.io.File

class OldestFirstComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        // Ascending lastModified puts the oldest batch first; batches modified within the same
        // clock tick keep the order of their numbers.
        return compareValuesBy(o1, o2, { it.lastModified() }, { it.nameWithoutExtension.toIntOrNull() })
    }
}
