package ai.belmetor.library.sessionV3.providers

import ai.belmetor.library.sessionreplay.model.SRData

/** A feature's data of the v3 sessions: collected when they are synced, dropped once they were. */
internal interface FeatureSessionDataController<T : FeatureSessionData?> {
    /** The data of each of [sessionsIds] the feature has, by session id. */
    fun collectSessionsData(sessionsIds: List<String>): Map<String, T>

    fun dropSessionData(sessionsIds: List<String>)

    /** The feature's data of [sessionId] for the host's session replay callback; null: none. */
    fun collectSessionReplayData(sessionId: String): SRData? = null
}
