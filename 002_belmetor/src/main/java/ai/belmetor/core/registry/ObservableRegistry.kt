package ai.belmetor.core.registry

/** A [Registry] that runs an action on every registered consumer. */
interface ObservableRegistry<T> : Registry<T> {
    fun fanOut(action: T.() -> Unit)
}
