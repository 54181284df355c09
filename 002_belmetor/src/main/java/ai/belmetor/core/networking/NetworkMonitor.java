/*
 * Reports whether the network is connected and exposes a retry trigger.
 */
package ai.belmetor.core.networking;

public interface NetworkMonitor {
    boolean isConnected();

    void retry();
}
