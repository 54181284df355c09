package ai.belmetor.library

import java.io.File

/** A cache directory kept per span: the current span's directory and the old ones. */
interface SpanDirectoryBase : FilesCacheDirectory {
    fun getCurrentSpanDirectory(): File?

    fun getOldSpansDirectories(): List<File>

    fun setCurrentSpanId(spanId: String?)
}
