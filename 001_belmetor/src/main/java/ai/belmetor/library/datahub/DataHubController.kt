/*
 * Drives the data hub's lifecycle on the executor, with each public call queueing its work under
 * the key dh-controller-exec. Initialization builds the launch directory and initializes every
 * store. Events reach only stores that are EventStore, and cleanse and shutdown wait on each store
 * before touching directories. hubDirectory, set by initialization and cleared by shutdown, is the
 * state these steps share.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.internal.filestore.DeleteSpansOp
import ai.belmetor.library.internal.filestore.DirectoriesScope
import ai.belmetor.library.internal.filestore.DirectoryFactory
import ai.belmetor.library.internal.filestore.MakeDirectoriesOperation
import ai.belmetor.library.internal.filestore.OperationScopeBuilder
import ai.belmetor.library.internal.filestore.SpanDirectoryOp
import ai.belmetor.library.internal.filestore.TrimToLimitOp
import ai.belmetor.library.util.extenstions.deleteRecursivelyDefensive
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.logDWithThreadName
import ai.belmetor.library.util.extenstions.logVWithThreadName
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.threading.OrderedExecutorService

import java.util.concurrent.Future

/**
 * A class that responsible for hub life cycle and decides when to delegate information to registered [DataStore].
 */
internal class DataHubController(
    private val executor: OrderedExecutorService,
    private val directoryFactory: DirectoryFactory,
    private val storesList: List<DataStore<*>>,
) : HubController {

    private companion object {
        /**
         * Span directory count passed to TrimToLimitOp during initialization.
         */
        const val SPANS_LIMIT = 100
    }

    /**
     * Hub root directory created while initialization.
     */
    private var hubDirectory: HubDirectory? = null

    private fun initializeHub(launchId: String) = kotlin.runCatching {
        "[Hub] Hub is being initialized with ALID $launchId".logDWithThreadName()

        // Must be set before calling the factory so the directory it builds belongs to this launch
        // id.
        directoryFactory.currentSpanId = launchId
        val currentDirectory = directoryFactory()

        var newDirectory: HubDirectory? = currentDirectory
        if (currentDirectory != null) {
            "[Hub] ALID directory is being created $currentDirectory".logVWithThreadName()
            OperationScopeBuilder(MakeDirectoriesOperation()).onSpan(SpanDirectoryOp()).execute(currentDirectory)

            "[Hub] Directories is being trimmed to $SPANS_LIMIT limit".logVWithThreadName()
            OperationScopeBuilder(DirectoriesScope()).onSpan(TrimToLimitOp(SPANS_LIMIT)).execute(currentDirectory)

            "[Hub] Registered stores is being initialized with $currentDirectory".logVWithThreadName()
            // map starts init on every store before any get, so stores can initialize together
            // while this waits for all of them; a failing future throws and leaves hubDirectory
            // unchanged.
            storesList.map { it.init(currentDirectory) }.forEach { it.get() }
        } else {
            "[Hub] Directory creation produced null.".logDWithThreadName()
            newDirectory = null
        }

        // Assigned only after every step above succeeds; when the factory returns null the hub
        // directory becomes null.
        hubDirectory = newDirectory
    }.runOrLogAndReport("[Hub] Error while initializing hub controller.")

    private fun delegateEvent(event: IBGSdkCoreEvent) = runCatching {
        "[Hub] Controller received new event $event".logDWithThreadName()

        "[Hub] Delegating event to registered stores ...".logVWithThreadName()
        // Stores that are not EventStore never see events, and nothing here waits on how a store
        // handles the event.
        storesList.filterIsInstance<EventStore>().forEach { it.onNewEvent(event) }
    }.runOrLogAndReport("[Hub] Error while delegating new event to hub data stores.")

    private fun cleanseHub() = runCatching {
        "[Hub] Controller is being cleansed.".logDWithThreadName()

        "[Hub] Delegating cleansing command to registered store ...".logVWithThreadName()
        // Each store finishes cleansing before the old span directories are deleted.
        storesList.map { it.cleanse() }.forEach { it.get() }

        "[Hub] Deleting old spans directories ...".logVWithThreadName()
        OperationScopeBuilder(DirectoriesScope()).onMultiSpans(DeleteSpansOp()).execute(hubDirectory)
    }.runOrLogAndReport("[Hub] Error while cleansing hub data stores.")

    private fun shutdownHub(): Boolean? = runCatching {
        "[Hub] Controller is being shutdown.".logDWithThreadName()

        "[Hub] Delegating shutdown command to registered stores ...".logVWithThreadName()
        storesList.map { it.shutdown() }.forEach { it.get() }

        "[Hub] Deleting entire hub directory ...".logVWithThreadName()
        // Stores are shut down first; clearing the field afterwards means a later cleanse passes
        // null to the span deletion.
        hubDirectory?.deleteRecursivelyDefensive()
        hubDirectory = null
        // Success yields true; any exception yields false via getOrLogAndReport after logging and
        // reporting.
        true
    }.getOrLogAndReport(false, "[Hub] Error while shutting down data hub.")

    override fun initialize(launchId: String) {
        executor.execute("dh-controller-exec") { initializeHub(launchId) }
    }

    override fun delegate(event: IBGSdkCoreEvent) {
        executor.execute("dh-controller-exec") { delegateEvent(event) }
    }

    override fun cleanse() {
        executor.execute("dh-controller-exec") { cleanseHub() }
    }

    /**
     * Only shutdown returns a Future, so a caller can block until the stores and directory are
     * gone and read the result.
     */
    override fun shutdown(): Future<Boolean?> = executor.submit("dh-controller-exec") { shutdownHub() }
}
