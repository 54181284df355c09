/*
 * Holds the v3 sessions' settings. Whether sessions are on comes from the V3_SESSION feature
 * state, and setSessionsEnabled writes it through SettingsManager. Every other value lives in a
 * volatile field of this object. Those fields start at 0, or true for tracking and upload, in each
 * process and are not persisted.
 */
package ai.belmetor.library.sessionV3.configurations

import ai.belmetor.library.BelmetorFeature
import ai.belmetor.library.Feature
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.settings.SettingsManager

/**
 * The v3 sessions' configurations: sessions are on while the features response leaves the
 * V3_SESSION feature on (the default); the other values are kept in memory for this process.
 */
internal object SessionCrashesConfigurationsImpl : SessionCrashesConfigurations {
    @Volatile private var maxSessions = 0
    @Volatile private var droppedSessions = 0
    @Volatile private var sessionTimeout = 0L
    @Volatile private var retryCount = 0
    @Volatile private var lastSyncTime = 0L
    @Volatile private var trackingEnabled = true
    @Volatile private var batchSize = 0
    @Volatile private var uploadEnabled = true
    @Volatile private var maxDuration = 0L
    @Volatile private var maxBatchSize = 0

    /**
     * Only ENABLED counts; any other feature state means sessions are off.
     */
    override fun isSessionsEnabled(): Boolean = InstabugCore.getFeatureState(BelmetorFeature.V3_SESSION) == Feature.State.ENABLED

    override fun setSessionsEnabled(sessionsEnabled: Boolean) =
        SettingsManager.getInstance().setFeatureEnabled(BelmetorFeature.V3_SESSION, sessionsEnabled)

    /**
     * Returns the session timeout, so setSessionTimeout changes this value too.
     */
    override fun getSessionInterval(): Long = sessionTimeout

    /**
     * Reflects setTrackingEnabled; it stays true until that is called with false.
     */
    override fun isDataCollectionEnabled(): Boolean = trackingEnabled

    override fun setMaxSessions(maxSessions: Int) { this.maxSessions = maxSessions }

    override fun getDroppedSessions(): Int = droppedSessions

    override fun setDroppedSessions(droppedSessions: Int) { this.droppedSessions = droppedSessions }

    override fun getSessionTimeout(): Long = sessionTimeout

    override fun setSessionTimeout(sessionTimeout: Long) { this.sessionTimeout = sessionTimeout }

    override fun getRetryCount(): Int = retryCount

    override fun setRetryCount(retryCount: Int) { this.retryCount = retryCount }

    override fun getLastSyncTime(): Long = lastSyncTime

    override fun setLastSyncTime(lastSyncTime: Long) { this.lastSyncTime = lastSyncTime }

    override fun setTrackingEnabled(trackingEnabled: Boolean) { this.trackingEnabled = trackingEnabled }

    override fun setBatchSize(batchSize: Int) { this.batchSize = batchSize }

    /**
     * True until setUploadEnabled(false) is called in this process.
     */
    override fun isUploadEnabled(): Boolean = uploadEnabled

    override fun setUploadEnabled(uploadEnabled: Boolean) { this.uploadEnabled = uploadEnabled }

    override fun getMaxDuration(): Long = maxDuration

    override fun setMaxDuration(maxDuration: Long) { this.maxDuration = maxDuration }

    override fun setMaxBatchSize(maxBatchSize: Int) { this.maxBatchSize = maxBatchSize }
}
