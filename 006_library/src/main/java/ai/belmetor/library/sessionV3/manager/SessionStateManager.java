/*
 * Writes session activity, count and start time, and decides whether a session has outlived a
 * given interval.
 */
package ai.belmetor.library.sessionV3.manager;

public interface SessionStateManager {
    void setSessionActive(boolean sessionActive);
    void setSessionCount(int sessionId);
    void setSessionStartTime(long sessionStartTime);
    boolean isSessionExpired(long sessionInterval);
}
