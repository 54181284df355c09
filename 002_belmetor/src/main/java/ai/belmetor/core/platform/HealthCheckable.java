/*
 * Single boolean query reporting whether a component is healthy.
 */
package ai.belmetor.core.platform;

public interface HealthCheckable {
    boolean isHealthy();
}
