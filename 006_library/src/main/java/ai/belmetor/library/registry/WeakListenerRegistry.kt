package ai.belmetor.library.registry

import java.util.Collections
import java.util.WeakHashMap

/**
 * A thread-safe implementation of the [Registry] interface with weak references to the listeners.
 * This allows listeners to be garbage collected when they are no longer in use elsewhere.
 */
class WeakListenerRegistry<T : Any> : Registry<T> {
    /**
     * Entries disappear once a listener is only weakly reachable, and equal listeners are stored
     * once because keys are compared with equals.
     */
    private val listenerSet: MutableSet<T> = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<T, Boolean>())
    )

    /**
     * This is the live synchronized set, so iterating it needs a lock on that set while other
     * threads register or unregister.
     */
    override val listeners: Iterable<T> = listenerSet

    override fun register(listener: T): Boolean {
        return listenerSet.add(listener)
    }

    override fun unregister(listener: T): Boolean {
        return listenerSet.remove(listener)
    }
}
