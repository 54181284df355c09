package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.model.SessionLog

/**
 * Writes every session log straight to the store, with no filtering at this step.
 */
class LogStoreWriter(
    private val store: LogStore2
) : SessionReplayStoreModule {
    override fun invoke(log: SessionLog) =
        log.persistLog()

    private fun SessionLog.persistLog() =
        store.write(this)
}
