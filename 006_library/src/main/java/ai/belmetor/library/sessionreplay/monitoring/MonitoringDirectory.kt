/*
 * Models the "sr-monitoring" folder, which holds one subfolder per session, and separates the
 * current session's folder from those left by earlier sessions. The nested provider builds a new
 * MonitoringDirectory on each invoke and passes the span id it was last given as the current
 * session. It returns null when the context, the root folder or the Directory conversion is
 * missing.
 */
package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.Span
import ai.belmetor.library.internal.filestore.SpansDirectoryFactory
import ai.belmetor.library.util.extenstions.ExtLogger
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.toDirectory
import android.content.Context
import java.io.File

internal class MonitoringDirectory(
    private val currentSessionId: String?,
    parent: Directory
) : Span(parent, "sr-monitoring") {

    /**
     * Null when no current session id is set.
     */
    override val directory: SessionDirectory?
        get() = currentSessionId?.let { SessionDirectory(it, this) }

    override val directories: List<SessionDirectory>
        get() = runCatching {
            // Keeps only subfolders that are not the current session, so the current one is never
            // listed with the old ones; any error while listing is logged and reported, and an
            // empty list is returned.
            listFiles { it.isSessionDirectory() }?.map { file ->
                SessionDirectory(file.name, this)
            }.orEmpty()
        }.getOrLogAndReport(
            emptyList(),
            ExtLogger.formatMessage(
                "[Monitoring] Error retrieving monitoring old spans directories"
            ),
            tag = "BELMETOR-SR"
        )

    /**
     * When currentSessionId is null, every subfolder passes this check.
     */
    private fun File.isSessionDirectory(): Boolean = isDirectory && name != currentSessionId

    class MonitoringDirectoryProvider(
        private val ctxGetter: () -> Context?,
        private val rootDirGetter: (Context) -> File?
    ) : SpansDirectoryFactory<MonitoringDirectory?> {

        /**
         * Only read inside invoke, so it must be set before invoking; directories that were
         * already built keep the id they were given.
         */
        private var currentSpanId: String? = null

        override fun setCurrentSpanId(spanId: String?) {
            currentSpanId = spanId
        }

        override fun invoke(): MonitoringDirectory? {
            val context = ctxGetter() ?: return null
            val rootDir = rootDirGetter(context) ?: return null
            val dir = rootDir.toDirectory() ?: return null
            return MonitoringDirectory(
                currentSessionId = currentSpanId,
                parent = dir
            )
        }
    }
}
