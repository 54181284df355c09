/*
 * Joins health checking, object registration and Closeable into one component contract.
 */
package ai.belmetor.core.platform;

import java.io.Closeable;

public interface PlatformComponent extends HealthCheckable, ai.belmetor.core.registry.Registry<Object>, Closeable {
}
