/*
 * Tracks the runtime lifecycle with compare-and-set transitions on one atomic reference, so each
 * method moves state only from its expected source and returns whether it did. The path runs
 * NOT_BUILT, PRE_INIT, STARTING, RUNNING, STOPPING, DISABLED, with PRE_INIT able to go directly to
 * DISABLED.
 */
package ai.belmetor.core.runtime

import java.util.concurrent.atomic.AtomicReference

internal class RuntimeStateMachine {
    private val stateRef = AtomicReference(RuntimeState.NOT_BUILT)

    val state: RuntimeState
        get() = stateRef.get()

    fun beginPreInit(): Boolean = stateRef.compareAndSet(RuntimeState.NOT_BUILT, RuntimeState.PRE_INIT)

    /**
     * PRE_INIT is tried first, then DISABLED for a restart; from RUNNING or STOPPING both swaps
     * fail and this returns false.
     */
    fun beginStart(): Boolean {
        if (stateRef.compareAndSet(RuntimeState.PRE_INIT, RuntimeState.STARTING)) return true
        // Restart: also allow starting from DISABLED
        return stateRef.compareAndSet(RuntimeState.DISABLED, RuntimeState.STARTING)
    }

    fun markRunning(): Boolean = stateRef.compareAndSet(RuntimeState.STARTING, RuntimeState.RUNNING)

    fun disable(): Boolean = stateRef.compareAndSet(RuntimeState.PRE_INIT, RuntimeState.DISABLED)

    fun beginStop(): Boolean = stateRef.compareAndSet(RuntimeState.RUNNING, RuntimeState.STOPPING)

    fun finishStop(): Boolean = stateRef.compareAndSet(RuntimeState.STOPPING, RuntimeState.DISABLED)

    /**
     * STARTING counts as active so callers treat a start in progress like a running runtime.
     */
    fun isActive(): Boolean {
        val s = stateRef.get()
        return s == RuntimeState.RUNNING || s == RuntimeState.STARTING
    }
}
