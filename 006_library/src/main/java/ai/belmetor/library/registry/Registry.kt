package ai.belmetor.library.registry

/**
 * Interface representing a registry that allows managing listeners.
 *
 * @param T The type of the listeners.
 */
interface Registry<T> {

    /**
     * Registers a listener.
     *
     * @param listener The listener to register.
     * @return `true` if the listener was successfully registered, `false` otherwise.
     */
    fun register(listener: T): Boolean

    /**
     * Unregisters a listener.
     *
     * @param listener The listener to unregister.
     * @return `true` if the listener was successfully unregistered, `false` otherwise.
     */
    fun unregister(listener: T): Boolean

    /**
     * The registered listeners.
     */
    val listeners: Iterable<T>
}
