package ai.belmetor.core.registry

/** Accepts consumers of type [T]. */
interface Registry<T> {
    fun register(consumer: T)

    fun unregister(consumer: T)
}
