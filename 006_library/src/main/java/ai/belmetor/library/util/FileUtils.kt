package ai.belmetor.library.util

import ai.belmetor.library.internal.storage.Encryptor
import java.io.File

/** Operations on the SDK's files. */
object FileUtils {
    private val reportPrefixes = listOf("bug_", "crash_")

    /** True for an entry of a bug or crash report: its name starts with "bug_" or "crash_". */
    @JvmStatic
    fun isFileRelatedToBugOrCrashReport(path: String): Boolean =
        File(path).name.let { name -> reportPrefixes.any { name.startsWith(it) } }

    /** Encrypts the file in place with the current encryption (see [Encryptor.encryptFile]). */
    @JvmStatic
    fun encryptFile(path: String): Boolean = Encryptor.encryptFile(path)
}
