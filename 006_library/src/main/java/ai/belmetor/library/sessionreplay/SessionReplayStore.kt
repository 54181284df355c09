package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.model.SessionLog

/** Writes session logs to the current session's log file. */
internal interface SessionReplayStore {
    fun saveLogAsync(log: SessionLog)

    fun saveLog(log: SessionLog): Boolean
}
