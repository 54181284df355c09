package ai.belmetor.library.internal.storage

import ai.belmetor.library.Belmetor
import android.content.Context
import java.io.File

/**
 * The legacy SDK's directories: "belmetor-library" under the app's internal (or external) files
 * directory, and the saved states of reports and of non-fatals under the app's cache directory.
 */
object DiskUtils {
    private const val SDK_DIRECTORY = "belmetor-library"
    private const val STATES_DIRECTORY = "belmetor-states"
    private const val NON_FATAL_STATES_DIRECTORY = "belmetor-non-fatal-states"

    /** Null when the chosen base directory is unavailable (e.g. no shared storage). */
    @JvmStatic
    fun getInstabugDirectory(context: Context, external: Boolean): File? =
        (if (external) context.getExternalFilesDir(null) else context.filesDir)?.let { File(it, SDK_DIRECTORY) }

    /** The SDK's directory in the app's internal files directory. */
    @JvmStatic
    fun getInstabugInternalDirectory(context: Context): File? = getInstabugDirectory(context, false)

    /**
     * The [subDirectory] of the SDK's internal directory where its logs go, created when [create] is
     * true; null when it is missing (and not created) or cannot be created.
     */
    @JvmStatic
    fun getInstabugLogDirectory(subDirectory: String, context: Context, create: Boolean): File? {
        val directory = getInstabugDirectory(context, false)?.let { File(it, subDirectory) } ?: return null
        if (create) directory.mkdirs()
        return directory.takeIf { it.isDirectory }
    }

    /** The files of [directory]; empty when it is missing or unreadable. */
    @JvmStatic
    fun listFilesInDirectory(directory: File): List<File> = directory.listFiles()?.toList() ?: emptyList()

    @JvmStatic
    fun deleteSDKDirectory() {
        Belmetor.getApplicationContext()?.let { getInstabugDirectory(it, false) }?.deleteRecursively()
    }

    @JvmStatic
    fun deleteSdkExternalDirectory() {
        Belmetor.getApplicationContext()?.let { getInstabugDirectory(it, true) }?.deleteRecursively()
    }

    @JvmStatic
    fun deleteAllStateFiles() {
        Belmetor.getApplicationContext()?.let { File(it.cacheDir, STATES_DIRECTORY) }?.deleteRecursively()
    }

    @JvmStatic
    fun deleteNonfatalStateFiles() {
        Belmetor.getApplicationContext()?.let { File(it.cacheDir, NON_FATAL_STATES_DIRECTORY) }?.deleteRecursively()
    }
}
