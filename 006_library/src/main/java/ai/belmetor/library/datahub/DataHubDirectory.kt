/*
 * Models the "data-hub" span under a root directory. The current launch's subdirectory is the
 * active span, and every other subdirectory is treated as an older launch. The nested Factory
 * builds it from a context-derived root and the span ID set beforehand.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.Span
import ai.belmetor.library.internal.filestore.SpansDirectoryFactory
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.toDirectory
import android.content.Context
import java.io.File

class DataHubDirectory(parent: Directory, private val currentLaunchId: String?) : Span(
    parent,
    "data-hub",
) {
    class Factory(
        private val ctxGetter: () -> Context?,
        private val rootDirGetter: (Context) -> File?,
    ) : SpansDirectoryFactory<DataHubDirectory?> {
        private var spanId: String? = null

        override fun setCurrentSpanId(spanId: String?) {
            this.spanId = spanId
        }

        /**
         * Yields null when the context, the root file or its directory conversion is null.
         */
        override fun invoke(): DataHubDirectory? =
            ctxGetter()?.let(rootDirGetter)?.toDirectory()?.let {
                DataHubDirectory(
                    it,
                    spanId,
                )
            }
    }

    override val directory get() = currentLaunchId?.let {
        LaunchDirectory(
            this,
            it,
        )
    }

    override val directories get() = runCatching {
        // With a null currentLaunchId no name is excluded, so every subdirectory is returned. A
        // null listing or an exception gives an empty list.
        listFiles { pathname -> pathname.isDirectory && pathname.name != currentLaunchId }
            ?.map { LaunchDirectory(this, it.name) } ?: listOf()
    }.getOrLogAndReport(listOf(), "Error while getting hub old directories.")
}
