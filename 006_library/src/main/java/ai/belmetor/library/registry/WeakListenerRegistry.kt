package ai.belmetor.library.registry

import java.util.Collections
import java.util.WeakHashMap

/**
 * A thread-safe implementation of the [Registry] interface with weak references to the listeners.
 * This allows listeners to be garbage collected when they are no longer in use elsewhere.
 */
class WeakListenerRegistry : Registry<Any> {
    /**
     * Entries disappear once a listener is only weakly reachable, and equal listeners are stored
     * once because keys are compared with equals.
     */
    private val listenerSet: MutableSet<Any> = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
    )

    /**
     * This is the live synchronized set, so iterating it needs a lock on that set while other
     * threads register or unregister.
     */
    override val listeners: Iterable<Any> = listenerSet

    override fun register(listener: Any): Boolean {
        return listenerSet.add(listener)
    }

    override fun unregister(listener: Any): Boolean {
        return listenerSet.remove(listener)
    }
}
