/*
 * Single-method contract for components that have an explicit start step.
 */
package ai.belmetor.core.platform;

public interface Startable {
    void start();
}
