/*
 * Uploads stored session replay data on the job queue: each session in READY_FOR_SYNC or
 * READY_FOR_SCREENSHOTS_SYNC is paired with its directory, then the logs step and the screenshots
 * step run on it in that order. A logs success, or a missing logs copy, advances the session in
 * both the handler and the in-memory metadata, so the screenshots step can run in the same pass. A
 * screenshots success, or a missing zip, ends with the session's folder and metadata removed. The
 * rate limiter is asked before each upload, reset after each success and shown each failure.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.InstabugNetworkJob
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.networkv2.INetworkManager
import ai.belmetor.library.networkv2.RequestResponse
import ai.belmetor.library.networkv2.limitation.RateLimitedFeature
import ai.belmetor.library.networkv2.limitation.RateLimiter
import ai.belmetor.library.networkv2.request.Endpoints
import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.util.extenstions.logDebug
import ai.belmetor.library.util.extenstions.logError

/**
 * Syncs session replay data (logs and screenshots) to the backend.
 *
 * Discovers sessions in READY_FOR_SYNC and READY_FOR_SCREENSHOTS_SYNC states
 * from SessionMetadataHandler, verifies file availability on disk, and uploads
 * logs and zipped screenshots independently.
 *
 * State machine: `READY_FOR_SYNC` → (logs sent) → `READY_FOR_SCREENSHOTS_SYNC` → (screenshots sent) → delete
 */
internal class SessionSyncJob(
    private val networkManager: INetworkManager,
    private val metadataHandler: SessionMetadataHandler,
    private val filesDirectory: SessionReplayRootDirectory,
    private val configurations: SessionReplayConfigurations,
    private val rateLimiter: RateLimiter<SRSessionMetadata> = RateLimiter.Factory.create(
        RateLimitedFeature.SESSION_REPLAY,
    ) { metadata ->
        filesDirectory.runOperation(SessionFilesDeleter(metadata.uuid))
        /**
         * The lambda given to the rate limiter removes both the session's files and its metadata
         * record.
         */
        metadataHandler.deleteSession(metadata.uuid)
    },
) : InstabugNetworkJob() {

    private fun toCompositeSession(
        metadata: SRSessionMetadata,
    ): Pair<SRSessionMetadata, SessionFilesDirectory>? = runCatching {
        // Any exception while resolving, including from get(), is caught by runCatching, so the
        // session is skipped this pass and nothing is deleted.
        val resolved = filesDirectory.runOperation(SessionDirectoryResolver(metadata.uuid)).get()
        // A session with neither the logs copy nor the screenshots zip has nothing to upload, so
        // its metadata and files are removed and it yields null.
        if (resolved == null || (!resolved.logsCpFile.exists() && !resolved.screenshotsZipFile.exists())) {
            deleteSession(metadata)
            null
        } else {
            metadata to resolved
        }
    }.getOrNull()

    private fun deleteSession(metadata: SRSessionMetadata) {
        "No logs or screenshots found for session ${metadata.uuid}, deleting...".logDebug()
        metadataHandler.deleteSession(metadata.uuid)
        filesDirectory.runOperation(SessionFilesDeleter(metadata.uuid))
    }

    private fun fireLogsRequest(
        composite: Pair<SRSessionMetadata, SessionFilesDirectory>,
    ) {
        // When the limiter returns true, no logs upload is attempted for this session.
        if (rateLimiter.applyIfPossible(composite.first)) return
        val (metadata, directory) = composite
        // Sessions already past the logs step pass through here too and are left to the
        // screenshots step.
        if (metadata.status != "READY_FOR_SYNC") return

        // With no logs copy, the session advances without an upload so its screenshots can still
        // go out this pass.
        if (!directory.logsCpFile.exists()) {
            advanceToScreenshotsSync(metadata, directory)
            return
        }

        val callbacks = object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) {
                "Replay logs for session ${metadata.uuid} sent successfully".logDebug()
                advanceToScreenshotsSync(metadata, directory)
                "Replay logs file for session ${metadata.uuid} deleted".logDebug()
                rateLimiter.reset()
            }

            override fun onFailed(error: Throwable?) {
                when {
                    // When the limiter accepts the error nothing is logged; either way the status
                    // stays READY_FOR_SYNC and the session is picked up again on a later run.
                    error != null && rateLimiter.inspect(error, metadata) -> {}
                    else -> "Failed to send replay logs for session ${metadata.uuid}".logError(error)
                }
            }
        }

        SessionReplayRequestFactory.buildUploadRequest(
            composite,
            { it.logsCpFile },
            Endpoints.SESSION_LOGS
        )?.let {
            networkManager.doRequestOnSameThread(2, it, callbacks)
        }
    }

    private fun advanceToScreenshotsSync(
        metadata: SRSessionMetadata,
        directory: SessionFilesDirectory,
    ) {
        metadataHandler.updateStatus(metadata.uuid, "READY_FOR_SCREENSHOTS_SYNC")
        // The same metadata object flows next into fireScreenshotsRequest, whose status check
        // would skip the session until the next run without this in-memory update.
        metadata.status = "READY_FOR_SCREENSHOTS_SYNC"
        val logsFile = directory.logsCpFile
        if (logsFile.exists()) logsFile.delete()
    }

    private fun fireScreenshotsRequest(
        composite: Pair<SRSessionMetadata, SessionFilesDirectory>,
    ) {
        val (metadata, directory) = composite

        // Status is checked before the limiter, the reverse of the logs step, so a session whose
        // logs were not sent this pass never reaches the limiter here.
        if (metadata.status != "READY_FOR_SCREENSHOTS_SYNC") return
        if (rateLimiter.applyIfPossible(metadata)) return

        // No zip means nothing left to send, so the session is finished off directly.
        if (!directory.screenshotsZipFile.exists()) {
            cleanUpSyncedSession(metadata, directory)
            return
        }

        val callbacks = object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) {
                "Replay screenshots for session ${metadata.uuid} sent successfully".logDebug()
                cleanUpSyncedSession(metadata, directory)
                "Replay dir & metadata for session ${metadata.uuid} deleted".logDebug()
                rateLimiter.reset()
            }

            override fun onFailed(error: Throwable?) {
                when {
                    error != null && rateLimiter.inspect(error, metadata) -> {}
                    else -> "Failed to send replay screenshots for session ${metadata.uuid}".logError(error)
                }
            }
        }

        SessionReplayRequestFactory.buildUploadRequest(
            composite,
            { it.screenshotsZipFile },
            Endpoints.SESSION_SCREENSHOTS
        )?.let {
            networkManager.doRequestOnSameThread(2, it, callbacks)
        }
    }

    private fun cleanUpSyncedSession(metadata: SRSessionMetadata, directory: SessionFilesDirectory) {
        // SYNCED is written before the deletes, so it is the last status recorded if removal stops
        // partway.
        metadataHandler.updateStatus(metadata.uuid, "SYNCED")
        directory.deleteFilesDirectory()
        metadataHandler.deleteSession(metadata.uuid)
    }

    private fun syncSessions() {
        // The flag is read on every run, so while it is off sessions stay stored for later runs.
        if (!InstabugCore.isV3SessionEnabled()) return

        // The sequence is lazy, so each session is resolved, sent through the logs step and then
        // the screenshots step before the next one is resolved; a null list from getByStatuses
        // ends the chain.
        metadataHandler.getByStatuses("READY_FOR_SYNC", "READY_FOR_SCREENSHOTS_SYNC")
            ?.asSequence()
            ?.mapNotNull(::toCompositeSession)
            ?.onEach(::fireLogsRequest)
            ?.forEach(::fireScreenshotsRequest)
    }

    override fun start() {
        // start() only hands syncSessions to enqueueJob under "CORE"; the uploads happen when that
        // job runs.
        enqueueJob("CORE") {
            syncSessions()
        }
    }
}
