/*
 * Start and shutdown contract for the data hub service.
 */
package ai.belmetor.core.datahub;

public interface DataHubService {
    void start();

    void shutdown();
}
