/*
 * Coordinates the data hub's registered stores over one launch-scoped directory, running every
 * command as a task on the shared executor under the "dh-controller-exec" name. initialize builds
 * the hub directory for the launch ID, prepares and trims span directories, then hands the
 * directory to each store and waits for them. dispatchEvent, cleanse and shutdown then fan out to
 * the stores. hubDirectory is the shared state: initialize sets it, cleanse reads it and shutdown
 * clears it. Errors in any command are logged and reported rather than propagated.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.internal.filestore.AllSpansSelector
import ai.belmetor.library.internal.filestore.DeleteDirectoryOperation
import ai.belmetor.library.internal.filestore.LatestModifiedSelector
import ai.belmetor.library.internal.filestore.MakeDirectoriesWithAncestorsOperation
import ai.belmetor.library.internal.filestore.OperationScopeBuilder
import ai.belmetor.library.internal.filestore.SpanDirectorySelector
import ai.belmetor.library.internal.filestore.SpansDirectoryFactory
import ai.belmetor.library.util.extenstions.deleteRecursivelyDefensive
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.log
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.v
import ai.belmetor.library.util.threading.OrderedExecutorService

internal class DataHubController(
    private val executor: OrderedExecutorService,
    private val directoryFactory: SpansDirectoryFactory<DataHubDirectory?>,
    private val storesList: List<HubStore>,
) : LogsController {

    /**
     * Null until initialize completes and again after shutdown. If initialize throws, the previous
     * value stays, because the assignment is never reached.
     */
    private var hubDirectory: DataHubDirectory? = null

    override fun initialize(launchId: String) = executor.execute("dh-controller-exec") {
        runCatching {
            "[Hub] Hub is being initialized with ALID $launchId".log()

            // Must come before invoke, because the factory copies the current span ID into the
            // directory it builds.
            directoryFactory.setCurrentSpanId(launchId)
            val alidHubDirectory = directoryFactory.invoke()
            hubDirectory =
                if (alidHubDirectory != null) {
                    "[Hub] ALID directory is being created $alidHubDirectory".v()

                    // Create span directories
                    OperationScopeBuilder(MakeDirectoriesWithAncestorsOperation())
                        .onSpan(SpanDirectorySelector())
                        .buildAndExecute(alidHubDirectory)

                    // All Span Directories limited to last 100 dir ( Trim if have more than 100 spans )
                    "[Hub] Directories is being trimmed to $MAX_DIRECTORIES_LIMIT limit".v()
                    OperationScopeBuilder(DeleteDirectoryOperation())
                        .onSpan(LatestModifiedSelector(MAX_DIRECTORIES_LIMIT))
                        .buildAndExecute(alidHubDirectory)

                    "[Hub] Registered stores is being initialized with $alidHubDirectory".v()
                    // All store initializations start before any is awaited, so this task finishes
                    // only after every store's future has completed.
                    storesList
                        .map { it.initializeStore(alidHubDirectory) }
                        .forEach { it.get() }

                    alidHubDirectory
                } else {
                    "[Hub] Directory creation produced null.".log()
                    null
                }
        }.runOrLogAndReport("[Hub] Error while initializing hub controller.")
    }

    override fun dispatchEvent(event: IBGSdkCoreEvent) = executor.execute("dh-controller-exec") {
        runCatching {
            "[Hub] Controller received new event $event".log()
            "[Hub] Delegating event to registered stores ...".v()
            // Only stores implementing EventListener receive events; the rest are skipped.
            storesList.filterIsInstance<EventListener>()
                .forEach { it.dispatchEvent(event) }
        }.runOrLogAndReport("[Hub] Error while delegating new event to hub data stores.")
    }

    override fun cleanse() = executor.execute("dh-controller-exec") {
        runCatching {
            "[Hub] Controller is being cleansed.".log()
            "[Hub] Delegating cleansing command to registered store ...".v()
            // Stores are cleansed and awaited before the old span directories are deleted.
            storesList.map { it.cleanse() }
                .forEach { it.get() }

            "[Hub] Deleting old spans directories ...".v()
            OperationScopeBuilder(DeleteDirectoryOperation())
                .onMultiSpans(AllSpansSelector())
                .buildAndExecute(hubDirectory)
        }.runOrLogAndReport("[Hub] Error while cleansing hub data stores.")
    }

    /**
     * Unlike the other commands, this one is submitted. Callers get a Future that yields true on
     * success and false after a logged failure.
     */
    override fun shutdown() = executor.submit<Boolean>("dh-controller-exec") {
        runCatching {
            "[Hub] Controller is being shutdown.".log()
            "[Hub] Delegating shutdown command to registered stores ...".v()
            storesList.map { it.shutdown() }
                .forEach { it.get() }

            "[Hub] Deleting entire hub directory ...".v()
            hubDirectory?.deleteRecursivelyDefensive()
            // Later cleanse calls then pass a null directory to the delete scope. A failed
            // shutdown leaves the old value in place.
            hubDirectory = null
            true
        }.getOrLogAndReport(false, "[Hub] Error while shutting down data hub.")
    }

    companion object {
        private const val MAX_DIRECTORIES_LIMIT = 100
    }
}
