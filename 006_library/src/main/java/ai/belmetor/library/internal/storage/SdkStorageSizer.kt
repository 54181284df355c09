/*
 * Adds up the bytes of the SDK's files in four parts: the internal and external SDK directories
 * from DiskUtils, cache entries whose names start with "belmetor", and files beside belmetor.db
 * whose names start with "belmetor". Summary keeps these parts in insertion order, so describe
 * lists them as files, external files, states, databases.
 */
package ai.belmetor.library.internal.storage

import android.content.Context
import java.io.File
import java.util.Locale

/** Measures the disk space the SDK takes: its directories and its databases. */
internal object SdkStorageSizer {

    class Summary(private val parts: Map<String, Long>) {
        fun bytes(): Long = parts.values.sum()

        fun describe(): String = parts.entries.joinToString { "${it.key} ${format(it.value)}" }
    }

    fun measure(context: Context): Summary = Summary(
        linkedMapOf(
            "files" to sizeOf(DiskUtils.getInstabugDirectory(context, false)),
            "external files" to sizeOf(DiskUtils.getInstabugDirectory(context, true)),
            "states" to (context.cacheDir?.listFiles { file -> file.name.startsWith("belmetor") }?.sumOf(::sizeOf) ?: 0L),
            "databases" to (
                context.getDatabasePath("belmetor.db").parentFile
                    ?.listFiles { file -> file.name.startsWith("belmetor") }?.sumOf(::sizeOf) ?: 0L
                ),
        ),
    )

    /**
     * Locale.US keeps the decimal point a dot. For example, 1536 gives "1.5 KiB", 1048576 gives
     * "1.0 MiB" and 1023 gives "1023 B".
     */
    fun format(bytes: Long): String = when {
        bytes >= 1024L * 1024 -> String.format(Locale.US, "%.1f MiB", bytes / (1024.0 * 1024))
        bytes >= 1024L -> String.format(Locale.US, "%.1f KiB", bytes / 1024.0)
        else -> "$bytes B"
    }

    private fun sizeOf(file: File?): Long = file?.walkBottomUp()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
}
