package ai.belmetor.core.runtime

import ai.belmetor.core.config.RuntimeConfigMutator

import androidx.annotation.RestrictTo

/**
 * Slice of orchestrator capability exposed to plugins: scoped access to a
 * [RuntimeConfigMutator].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface OrchestratorSurface {
    /**
     * Runs [action] with the orchestrator's [RuntimeConfigMutator].
     *
     * @param action Receives the [RuntimeConfigMutator] and stages its mutations.
     */
    public fun withConfigMutator(action: (RuntimeConfigMutator) -> Unit)
}
