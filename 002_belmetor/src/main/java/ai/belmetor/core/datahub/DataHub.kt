/*
 * Assembles the data hub on disk under `baseDir/hub` and wires its parts together. Three framed
 * streaming files and a screenshots cargo directory feed a `SegmentedDataHub`. Six per-type
 * tombstone batch stores are wrapped in a `TombstoneHub`. Both are handed, together with a
 * `QuotaRouter`, to `DataHubImpl`, which is returned as the hub. A streaming file that fails to
 * open is logged, reported, deleted and reopened empty, and a type without a configured tombstone
 * policy falls back to a fixed default with a warning.
 */
package ai.belmetor.core.datahub

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.storage.CargoDirectory
import ai.belmetor.core.storage.FileBatchStorage
import ai.belmetor.core.storage.FileBatchStore
import ai.belmetor.core.storage.FramedFile
import ai.belmetor.core.storage.StorageBackend
import ai.belmetor.core.threading.ParallelDispatcher
import java.io.File
import java.io.IOException

/**
 * the hub surface: [BatchSubmitter] + [PausableFlusher] + [BatchStore] + [DataHubService].
 */
internal interface DataHub : BatchSubmitter, PausableFlusher, BatchStore, DataHubService {
    /**
     * Production [HubFactory]: builds the segmented streaming + file-backed tombstone hub
     */
    class DefaultHubFactory : HubFactory {
        /**
         * Opens a streaming partition file; when opening throws [IOException], the file is deleted
         * and reopened empty.
         */
        private fun openStreamingFile(
            file: File,
            partition: String,
            logger: ILogger,
            diagnostics: DiagnosticsRecorder,
        ): FramedFile {
            // Only an `IOException` from the first open is caught; if the second open also throws,
            // the exception propagates out of `create`.
            return try {
                FramedFile(file = file)
            } catch (e: IOException) {
                // Quarantine the file and start the partition from a fresh empty file.
                logger.error(
                    "LCQ-Core",
                    "hub",
                    "Quarantined streaming partition $partition at construction; resetting to empty",
                    e,
                )
                diagnostics.reportException(e, "hub", "partition-quarantined")
                // Deleting before reopening makes the new `FramedFile` start with no frames, so
                // everything the partition held before the failure is discarded.
                file.delete()
                FramedFile(file = file)
            }
        }

        /**
         * Keys are entry-type names, the same names used in
         * `DataHubConfig.perTypeTombstonePolicies` and in `DataHubConfigurator`'s wire-key map.
         * Each store gets its own subdirectory, whose name differs from its key, for example
         * "INTERACTION" maps to `tombstone/interactions`.
         */
        private fun buildTombstoneMap(
            tombstoneDir: File,
            config: DataHubConfig,
            logger: ILogger,
        ): Map<String, StorageBackend> {
            // All six policies are resolved before any store is built, so each missing type logs
            // its warning once, at construction.
            val networkPolicy = policyFor(config, logger, "NETWORK")
            val consoleLogPolicy = policyFor(config, logger, "CONSOLE_LOG")
            val navPolicy = policyFor(config, logger, "NAVIGATION")
            val belmetorLogPolicy = policyFor(config, logger, "BELMETOR_LOG")
            val lifecyclePolicy = policyFor(config, logger, "LIFECYCLE")
            val interactionPolicy = policyFor(config, logger, "INTERACTION")
            return mapOf(
                "NETWORK" to
                    FileBatchStore(
                        rootDir = subdirectory(tombstoneDir, "network-logs"),
                        capacity = networkPolicy.capacity,
                        retainedBatches = networkPolicy.retainedBatches,
                        logger = logger,
                    ),
                "CONSOLE_LOG" to
                    FileBatchStore(
                        rootDir = subdirectory(tombstoneDir, "console-logs"),
                        capacity = consoleLogPolicy.capacity,
                        retainedBatches = consoleLogPolicy.retainedBatches,
                        logger = logger,
                    ),
                "NAVIGATION" to
                    FileBatchStorage(
                        rootDir = subdirectory(tombstoneDir, "navigation"),
                        capacity = navPolicy.capacity,
                        retainedBatches = navPolicy.retainedBatches,
                        logger = logger,
                    ),
                "BELMETOR_LOG" to
                    FileBatchStore(
                        rootDir = subdirectory(tombstoneDir, "belmetor-logs"),
                        capacity = belmetorLogPolicy.capacity,
                        retainedBatches = belmetorLogPolicy.retainedBatches,
                        logger = logger,
                    ),
                "LIFECYCLE" to
                    FileBatchStore(
                        rootDir = subdirectory(tombstoneDir, "lifecycle"),
                        capacity = lifecyclePolicy.capacity,
                        retainedBatches = lifecyclePolicy.retainedBatches,
                        logger = logger,
                    ),
                "INTERACTION" to
                    FileBatchStore(
                        rootDir = subdirectory(tombstoneDir, "interactions"),
                        capacity = interactionPolicy.capacity,
                        retainedBatches = interactionPolicy.retainedBatches,
                        logger = logger,
                    ),
            )
        }

        /**
         * The lookup uses the exact type name. Configs from `DataHubConfigurator` start from baked
         * defaults that hold all six types, so this fallback is reached only when a config's map
         * lacks a type.
         */
        private fun policyFor(
            config: DataHubConfig,
            logger: ILogger,
            type: String,
        ): TombstonePartitionPolicy {
            // Example: if the map has no "LIFECYCLE" entry, that store gets capacity 200 and 4
            // retained batches instead of the baked 100 and 5.
            return config.perTypeTombstonePolicies[type] ?: run {
                val fallback = FALLBACK_POLICY
                logger.warn(
                    "LCQ-Core",
                    "hub",
                    "No tombstone policy for type '$type'; falling back to defensive default $fallback",
                )
                fallback
            }
        }

        /**
         * `mkdirs` also creates any missing parents and returns false when the directory already
         * exists; `apply` returns the `File` whatever the outcome.
         */
        private fun subdirectory(
            tombstoneDir: File,
            name: String,
        ): File =
            File(tombstoneDir, name).apply { mkdirs() }

        /**
         * The streaming files are opened first, so any reset happens before the tombstone stores
         * and the router exist. `overflowCallback` goes only to the streaming hub. `logger` and
         * `diagnostics` are shared by every component built here.
         */
        override fun create(
            config: DataHubConfig,
            logger: ILogger,
            diagnostics: DiagnosticsRecorder,
            baseDir: File,
            overflowCallback: Flushable,
            dataExecutor: ParallelDispatcher,
            entryDecorator: BatchTransformer,
        ): DataHub {
            // Resulting layout: `hub/streaming/{breadcrumbs,telemetry,multipurpose}.framed`,
            // `hub/streaming/screenshots`, and `hub/tombstone/<type dir>`.
            val storageRoot = File(baseDir, "hub")

            // (a) streaming partitions; overflowCallback is handed to the streaming hub.
            val streamingDir = File(storageRoot, "streaming").apply { mkdirs() }
            // `overflowThresholdBytes` comes straight from config. When validation fails,
            // `DataHubConfigurator` clamps it to the streaming quota, for example a 3 MiB
            // threshold against a 2 MiB quota becomes 2 MiB.
            val hub =
                SegmentedDataHub(
                    breadcrumbsFile =
                        openStreamingFile(
                            file = File(streamingDir, "breadcrumbs.framed"),
                            partition = "BREADCRUMBS",
                            logger = logger,
                            diagnostics = diagnostics,
                        ),
                    telemetryFile =
                        openStreamingFile(
                            file = File(streamingDir, "telemetry.framed"),
                            partition = "TELEMETRY",
                            logger = logger,
                            diagnostics = diagnostics,
                        ),
                    multipurposeFile =
                        openStreamingFile(
                            file = File(streamingDir, "multipurpose.framed"),
                            partition = "MULTIPURPOSE",
                            logger = logger,
                            diagnostics = diagnostics,
                        ),
                    screenshotsDirectory = CargoDirectory(dir = File(streamingDir, "screenshots")),
                    overflowCallback = overflowCallback,
                    overflowThresholdBytes = config.streamingOverflowThresholdBytes,
                    logger = logger,
                    diagnostics = diagnostics,
                )

            // (b) tombstone stores, keyed by entry-type NAME.
            val tombstoneDir =
                File(storageRoot, "tombstone").apply {
                    mkdirs()
                }
            // The map is passed as `ringsByType`, so the hub resolves a type's store by the same
            // name keys.
            val storeMap = buildTombstoneMap(tombstoneDir, config, logger)
            val tombstone = TombstoneHub(ringsByType = storeMap, logger = logger, diagnostics = diagnostics)

            // Quotas are split by kind: uncompressed bytes for streaming data and an entry count
            // for telemetry.
            val router =
                QuotaRouter(
                    streamingQuotaBytes = config.streamingQuotaBytes,
                    telemetryQuotaCount = config.telemetryQuotaCount,
                    logger = logger,
                    diagnostics = diagnostics,
                )
            // `submitQueueCapacity` bounds the submit queue that `DataHubImpl` drains on
            // `dataExecutor`. The segmented hub is the live bucket and the per-type stores are the
            // tombstone bucket.
            return DataHubImpl(
                submitQueueCapacity = config.submitQueueCapacity,
                dispatcher = dataExecutor,
                router = router,
                liveBucket = hub,
                tombstoneBucket = tombstone,
                logger = logger,
                diagnostics = diagnostics,
                entryDecorator = entryDecorator,
            )
        }

        /**
         * The fallback keeps 4 batches, which is fewer than any baked default in
         * `DataHubConfigurator` (5 or 6).
         */
        private companion object {
            /** Used when the config carries no tombstone policy for a type. */
            private val FALLBACK_POLICY = TombstonePartitionPolicy(200, 4)
        }
    }

    /**
     * the hub construction seam.
     */
    interface HubFactory {
        /**
         * @param config the typed hub configuration.
         * @param baseDir the SDK root data directory; the hub persists under a `hub/` subdirectory.
         */
        fun create(
            config: DataHubConfig,
            logger: ILogger,
            diagnostics: DiagnosticsRecorder,
            baseDir: File,
            overflowCallback: Flushable,
            dataExecutor: ParallelDispatcher,
            entryDecorator: BatchTransformer,
        ): DataHub
    }
}
