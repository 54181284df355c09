/*
 * Orchestrator surface extended with operations to enable the runtime and to shut it down.
 */
package ai.belmetor.core.runtime;

public interface RuntimeController extends OrchestratorSurface {
    void enable();

    void shutdown();
}
