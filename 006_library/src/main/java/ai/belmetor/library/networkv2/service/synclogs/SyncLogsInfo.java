/*
 * Lists the values a log upload needs: app token, user identity, log file details and the
 * authorization header.
 */
package ai.belmetor.library.networkv2.service.synclogs;

public interface SyncLogsInfo {
    String getAppToken();

    String getUserEmail();

    String getUuid();

    String getLogFileName();

    String getLogFilePath();

    String getLogFileType();

    String getLogFileKey();

    String getAuthHeader();
}
