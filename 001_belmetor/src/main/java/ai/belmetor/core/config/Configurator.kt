package ai.belmetor.core.config

/**
 * Collaborator-side contract for resolved-config consumption; each resolved config is
 * delivered via [resolve].
 */
interface Configurator<T> {
    /** The collaborator's current, resolved slice of [T]. */
    val current: T

    /** Deliver a newly resolved config to the collaborator. */
    fun resolve(config: ResolvedConfig)
}
