/*
 * Base for hub data stores that keep logs in a per-store subdirectory inside the launch spans of a
 * DataHubDirectory. initializeStore records the operations directory and creates the store's
 * directory. Later inserts, reads, clears and deletions all build an OperationScopeBuilder on that
 * directory, with subclasses choosing the subdirectory, executor name and store name. Every public
 * command runs on the executor under executorName, either fire-and-forget (addLog, clear) or as a
 * Future (initializeStore, retrieve, cleanse, shutdown).
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.AllSpansSelector
import ai.belmetor.library.internal.filestore.DataAggregator
import ai.belmetor.library.internal.filestore.DeleteDirectoryOperation
import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.DirectorySelector
import ai.belmetor.library.internal.filestore.ExistingDirectorySelector
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.internal.filestore.MakeDirectoryOperation
import ai.belmetor.library.internal.filestore.OperationScopeBuilder
import ai.belmetor.library.internal.filestore.Span
import ai.belmetor.library.internal.filestore.SpanSelector
import ai.belmetor.library.internal.filestore.TakeIfExistsDirectorySelector
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.log
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.v
import ai.belmetor.library.util.threading.OrderedExecutorService
import java.util.concurrent.Future

abstract class DataStore(
    private val executor: OrderedExecutorService,
    private val batcher: Batcher,
) : HubStore {
    /**
     * Set during initialization and cleared by shutdown, including a shutdown that fails.
     */
    private var operationsDirectory: DataHubDirectory? = null
    /**
     * When the span is not a DataHubDirectory, the cast throws ClassCastException in the caller's
     * thread before anything is submitted.
     */
    override fun initializeStore(operationsDirectory: Span): Future<Boolean?> =
        initializeStore(
            operationsDirectory as DataHubDirectory,
        )

    internal fun initializeStore(operationsDirectory: DataHubDirectory): Future<Boolean?> = submitAsync {
        runCatching {
            """[Hub] ${storeName} data store is being initialized with ops dir $operationsDirectory""".log()
            setupOperationsDirectory(operationsDirectory)
            true
        }.getOrLogAndReport(false, """[Hub] Error while initializing ${storeName} data store.""")
    }

    protected fun setupOperationsDirectory(operationsDirectory: DataHubDirectory) {
        this.operationsDirectory = operationsDirectory
        // The field must be assigned first, because cleanSpans builds its scope from it.
        cleanSpans()
    }

    protected open fun cleanSpans() {
        OperationScopeBuilder(MakeDirectoryOperation())
            .inDirectory(directoryProvider)
            .onSpan(ExistingDirectorySelector())
            .buildAndExecute(operationsDirectory)
    }

    /**
     * The same caller-side cast rule applies: a log of another type throws before anything is
     * queued.
     */
    override fun addLog(log: Any) = addLog(log as DataHubLog)
    internal fun addLog(log: DataHubLog) = executeAsync {
        runCatching {
            """[Hub] Inserting log in ${storeName} data store""".log()
            // The insert uses this store's single batcher, the same one that clear and shutdown
            // operate on.
            runOperation(
                LogInsertOperation(log, getBatcher()),
                ExistingDirectorySelector(),
            )
        }.runOrLogAndReport("""[Hub] Error while store log in ${storeName} data store.""")
    }

    override fun <T> retrieve(
        aggregator: DataAggregator<T>,
        spanSelector: SpanSelector<DataHubDirectory, Directory>,
    ) = submitAsync {
        runCatching {
            """[Hub] Retrieving data from ${storeName} data store""".log()
            // A failed query or a null scope result completes the future with null.
            query(aggregator, spanSelector)
        }.getOrLogAndReport(null, """[Hub] Error while retrieving data from ${storeName} data store.""")
    }

    protected fun <T> query(aggregator: DataAggregator<T>, spanSelector: SpanSelector<DataHubDirectory, Directory>) =
        runOperation(
            BatchLogsReader(aggregator),
            spanSelector,
        )

    override fun clear() = executeAsync {
        runCatching {
            """[Hub] Clearing ${storeName} data store""".log()
            runOperation(
                ClearBatchedDirectoryOp(getBatcher()),
                ExistingDirectorySelector(),
            )
        }.runOrLogAndReport("Error while clearing batched data store.")
    }

    protected fun getBatcher() = batcher
    /**
     * With a null batcher, the directory is deleted without resetting any batch state.
     */
    protected fun deleteBatched(batcher: Batcher?, spanSelector: SpanSelector<DataHubDirectory, Directory>) =
        runOperation(BatchedDirectoryDeleter(batcher), spanSelector)

    override fun cleanse() = submitAsync {
        runCatching {
            """[Hub] Cleansing ${storeName} data store""".log()
            deleteMultiSpans()
            true
        }.getOrLogAndReport(false, """[Hub] Error while cleansing ${storeName} data store.""")
    }

    /**
     * Batched data is deleted before the multi-span directories, and the operations directory is
     * cleared last. It is also cleared when a step throws, so a failed shutdown leaves the store
     * as uninitialized as a successful one.
     */
    override fun shutdown() = submitAsync {
        runCatching {
            """[Hub] Shutting down ${storeName} data store""".log()
            // 1. Clear batch directory.
            deleteBatched(getBatcher(), ExistingDirectorySelector())

            // 2. Clear multispans dirs.
            deleteMultiSpans()

            // 3. nullify.
            operationsDirectory = null
            true
        }.onFailure { operationsDirectory = null }
            .getOrLogAndReport(false, """[Hub] Error while shutting down ${storeName} data store.""")
    }

    protected fun deleteMultiSpans() {
        OperationScopeBuilder(DeleteDirectoryOperation())
            .inDirectory(directoryProvider)
            .onMultiSpans(AllSpansSelector())
            .buildAndExecute(operationsDirectory)
    }

    protected fun executeAsync(operation: () -> Any?) {
        executor.execute(executorName) { operation() }
    }

    protected fun <T> submitAsync(operation: () -> T): Future<T> =
        executor.submit(executorName) { operation() }

    /**
     * Scopes the operation to the subclass's directory inside the chosen span of
     * operationsDirectory. A null from the scope, whether from a cleared directory or from an
     * operation that itself returned null, is logged and returned as null.
     */
    protected fun <T> runOperation(
        operation: FileOperation<Directory, T>,
        spanSelector: SpanSelector<DataHubDirectory, Directory>,
    ): T? =
        OperationScopeBuilder(operation)
            .inDirectory(TakeIfExistsDirectorySelector(directoryProvider))
            .onSpan(spanSelector)
            .buildAndExecute(operationsDirectory)
            ?: run {
                "Operations directory is null (shutdown) or operation exec yielded null".v()
                null
            }

    /**
     * Selects the store's own subdirectory inside each span. Every scope built in this class goes
     * through it.
     */
    protected abstract val directoryProvider: DirectorySelector

    /**
     * Executor name under which all of this store's tasks are queued.
     */
    protected abstract val executorName: String

    /**
     * In this class it only labels log messages.
     */
    protected abstract val storeName: String
}
