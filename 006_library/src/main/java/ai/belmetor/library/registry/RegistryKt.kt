@file:JvmName("RegistryKt")

package ai.belmetor.library.registry

/**
 * Operator extension function to allow adding a listener to the registry using the `+=` operator.
 *
 * @param listener The listener to add.
 */
operator fun <T> Registry<T>.plusAssign(listener: T) {
    // The Boolean from register is dropped, so += gives no sign that the listener was already
    // present.
    register(listener)
}

/**
 * Operator extension function to allow removing a listener from the registry using the `-=` operator.
 *
 * @param listener The listener to remove.
 */
operator fun <T> Registry<T>.minusAssign(listener: T) {
    // The Boolean from unregister is dropped, so -= is silent when the listener was absent.
    unregister(listener)
}
