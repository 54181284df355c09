/*
 * Singleton whose enable and shutdown return at once and whose config mutator action is never
 * invoked.
 */
package ai.belmetor.core.runtime

import ai.belmetor.core.config.RuntimeConfigMutator

// Runtime controller that does nothing.
object NoOpLifecycle : RuntimeController {
    override fun enable() {}

    override fun withConfigMutator(action: (RuntimeConfigMutator) -> Unit) {}

    override fun shutdown() {}
}
