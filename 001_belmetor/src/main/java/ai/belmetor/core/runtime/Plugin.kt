package ai.belmetor.core.runtime

import ai.belmetor.core.config.ResolvedConfig

/**
 * Lifecycle contract for SDK plugins.
 */
interface Plugin {
    /**
     * Both start and reconfigure receive a ResolvedConfig; shutdown takes none.
     */
    fun start(resolvedConfig: ResolvedConfig)

    fun reconfigure(resolvedConfig: ResolvedConfig)

    fun shutdown()
}
