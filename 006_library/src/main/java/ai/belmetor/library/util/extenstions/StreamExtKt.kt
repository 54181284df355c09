/*
 * Copies an input stream into this output stream in chunks of arraySize bytes, leaving both
 * streams open.
 */
package ai.belmetor.library.util.extenstions

import java.io.InputStream
import java.io.OutputStream

internal fun OutputStream.copyFrom(inputStream: InputStream, arraySize: Int = 1024) {
    inputStream.copyTo(this, arraySize)
}
