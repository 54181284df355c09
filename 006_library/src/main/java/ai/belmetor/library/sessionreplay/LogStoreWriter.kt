/*
 * Casts each incoming log to SessionLog and passes it to the store's asynchronous save, so
 * non-SessionLog input throws ClassCastException.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.model.SessionLog

internal class LogStoreWriter(
    private val store: SessionReplayStore
) : SessionReplayStoreModule {
    override fun invoke(log: Any) =
        (log as SessionLog).persistLog()

    private fun SessionLog.persistLog() =
        store.saveLogAsync(this)
}
