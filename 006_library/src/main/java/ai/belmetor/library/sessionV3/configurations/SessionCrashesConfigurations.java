/*
 * Session settings exposed as getters and setters: enable flags, interval, timeout, retry and
 * batch limits, last sync time and a dropped-session count, which the nested helper raises.
 */
package ai.belmetor.library.sessionV3.configurations;

public interface SessionCrashesConfigurations extends IBGSessionCrashesConfigurations {
    abstract class DroppedSessionCounter {
        /**
         * Reads the stored count, adds sessionsToDrop and writes the sum back through the same
         * object, so 3 stored plus 2 gives 5; a negative argument lowers the count.
         */
        public static void addDroppedSessions(SessionCrashesConfigurations configurations, int sessionsToDrop) {
            int droppedSessions = configurations.getDroppedSessions();
            droppedSessions += sessionsToDrop;
            configurations.setDroppedSessions(droppedSessions);
        }
    }

    boolean isSessionsEnabled();

    void setSessionsEnabled(boolean sessionsEnabled);

    long getSessionInterval();

    boolean isDataCollectionEnabled();

    void setMaxSessions(int maxSessions);

    int getDroppedSessions();

    void setDroppedSessions(int droppedSessions);

    long getSessionTimeout();

    void setSessionTimeout(long sessionTimeout);

    int getRetryCount();

    void setRetryCount(int retryCount);

    long getLastSyncTime();

    void setLastSyncTime(long lastSyncTime);

    void setTrackingEnabled(boolean trackingEnabled);

    void setBatchSize(int batchSize);

    boolean isUploadEnabled();

    void setUploadEnabled(boolean uploadEnabled);

    long getMaxDuration();

    void setMaxDuration(long maxDuration);

    void setMaxBatchSize(int maxBatchSize);
}
