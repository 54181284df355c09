/*
 * Opens a file as a UTF-8 buffered reader through one shared instance exposed statically.
 */
package ai.belmetor.library.datahub

import java.io.BufferedReader
import java.io.File

class BatchFileReaderOpener private constructor() {
    fun openReader(file: File): BufferedReader =
        file.inputStream().bufferedReader(Charsets.UTF_8)

    companion object {
        @JvmStatic
        val instance = BatchFileReaderOpener()
    }
}
