package ai.belmetor.library.sessionV3.providers;

/**
 * Current app and session state flags plus a status string.
 */
public interface SessionStatusProvider {

    String getStatus();

    boolean isForeground();

    boolean isCrashed();

    boolean isNetworkAvailable();

    boolean isDebuggable();

    boolean isSynced();
}
