package ai.belmetor.core.runtime

import ai.belmetor.core.lifecycle.LifecycleListener

/**
 * A [RuntimeComponent] that forwards lifecycle callbacks to whichever
 * conductor is currently bound, starting with [NoOpConductor] until the real
 * one is bound through [attach].
 *
 * Every callback is forwarded to the current conductor; while that conductor
 * reports [RuntimeComponent.isReady], the callback is also kept in a single
 * last-writer-wins slot and replayed on the conductor passed to [attach].
 */
internal class DeferredConductor(
    conductor: RuntimeComponent = NoOpConductor(),
) : RuntimeComponent {
    /**
     * Volatile, so start and stopConductor, which read this field without the lock, see the latest
     * attach.
     */
    @Volatile private var conductor: RuntimeComponent = conductor

    /**
     * The most recent callback to replay once [attach] binds a conductor.
     */
    private var pendingAction: ((LifecycleListener) -> Unit)? = null

    /**
     * Guards the read of [conductor] in [dispatchOrDefer] and the swap of
     * [conductor] together with [pendingAction] in [attach].
     */
    private val lock = Any()

    /**
     * The action runs outside the lock, so a slow callback never blocks attach on another thread.
     */
    private fun dispatchOrDefer(action: (LifecycleListener) -> Unit) {
        val current: RuntimeComponent
        synchronized(lock) {
            current = conductor
            if (current.isReady) {
                // Last-writer-wins: only the newest callback is kept.
                pendingAction = action
            }
        }
        // This runs on the conductor read under the lock. A concurrent attach may still swap it
        // first.
        action.invoke(current)
    }

    override fun onStop(tsMicros: Long) {
        dispatchOrDefer { it.onStop(tsMicros) }
    }

    override fun onPause(tsMicros: Long) {
        dispatchOrDefer { it.onPause(tsMicros) }
    }

    override fun onStart(tsMicros: Long) {
        dispatchOrDefer { it.onStart(tsMicros) }
    }

    override fun start() = conductor.start()

    override fun flush() = conductor.flush()

    override fun stopConductor() {
        conductor.stopConductor()
    }

    /**
     * Rebinds the current conductor to [conductor] under [lock] and replays
     * the pending callback, if any, on it.
     */
    override fun attach(conductor: RuntimeComponent) {
        val toReplay: ((LifecycleListener) -> Unit)?
        synchronized(lock) {
            // The swap and the clear share one lock, so a recorded callback is replayed at most
            // once.
            this.conductor = conductor
            toReplay = pendingAction
            pendingAction = null
        }
        // The replay runs outside the lock, the same as in dispatchOrDefer.
        toReplay?.invoke(conductor)
    }
}
