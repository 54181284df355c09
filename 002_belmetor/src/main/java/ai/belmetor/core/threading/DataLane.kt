package ai.belmetor.core.threading

public object DataLane {

    /**
     * Per-thread flag defaulting to false, so a thread that never entered runInDataLane counts as
     * off-lane.
     */
    private val inDataLane: ThreadLocal<Boolean> = object : ThreadLocal<Boolean>() {
        override fun initialValue(): Boolean = false
    }

    /**
     * `true` when the current thread is currently servicing the handling-data lane — i.e. directly
     * inside [runInDataLane]. `false` everywhere else (any off-lane caller).
     *
     * Returns the state of the **current thread only**; it does not search for a lane.
     */
    val isOnDataLane: Boolean
        get() = inDataLane.get() ?: false

    /**
     * Runs [block] as a data-lane body: marks the current thread in-lane for its duration and restores the
     * previous state afterwards (so nested/in-lane calls are correct and an exception can never leak the
     * flag). Used internally by [DataLaneExecutor] to wrap every submitted task.
     */
    public fun <T> runInDataLane(block: () -> T): T {
        // Restores the saved value instead of false, so nested calls stay correct. An inner call
        // exits back to true, then the outer call restores false.
        val prev = inDataLane.get() ?: false
        inDataLane.set(true)
        try {
            return block()
        } finally {
            // Runs even when block throws, so a pooled thread is never left marked as in-lane.
            inDataLane.set(prev)
        }
    }

    /**
     * Lane-confinement assertion. Throws [IllegalStateException] when [isOnDataLane] is `false`.
     *
     * Call this at the head of every handling-data-lane–only method (mutable-collection accessors,
     * single-writer forwarders, etc.). A failure means an off-lane caller touched lane-confined state.
     *
     * @param site human-readable name of the call site (e.g. `"ListState.append"`) — surfaced in the assertion.
     */
    public fun assertDataLane(site: String) {
        // The message is built only when the check fails.
        check(isOnDataLane) {
            "Off-lane call to $site on '${Thread.currentThread().name}' (expected the data lane)"
        }
    }
}
