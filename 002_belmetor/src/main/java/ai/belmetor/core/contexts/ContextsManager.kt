package ai.belmetor.core.contexts

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.threading.Dispatcher
import ai.belmetor.core.threading.KeyedRunnable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Context manager: holds the [Contexts] snapshot loaded from [store].
 *
 * - **Lock-free read** (`getContext`): every read is a non-blocking
 *   AtomicReference get.
 * - **Set-then-async-persist** (`attach`): the update is applied to the
 *   in-memory [AtomicReference] first, then a keyed [PersistTask] is posted to
 *   [diskDispatcher]; it reads [currentContext] at execution time.
 * - **Purge / shutdown**: reset the in-memory map to empty and clear the
 *   store; shutdown also sets a one-shot latch so later mutations are rejected.
 *
 * @param diskDispatcher The executor that runs the persist work.
 */
class ContextsManager(
    private val store: ContextStore,
    private val diskDispatcher: Dispatcher,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : ContextManager {

    /** The loaded snapshot; replaced wholesale on each update. */
    private val currentContext: AtomicReference<Contexts>

    /** Serializes store writes and clears. */
    private val persistLock = Any()

    /** One-shot shutdown latch: a second shutdown is reported and mutations
     *  after shutdown are rejected. */
    private val shutDownFlag = AtomicBoolean(false)

    /**
     * A failing store.get() is reported, and the manager starts from empty instead of failing
     * construction.
     */
    init {
        // A load failure is reported; start from empty rather than abort init.
        currentContext =
            AtomicReference(try {
                store.get()
            } catch (t: Throwable) {
                reportFailure("load", t, priority = 1)
                Contexts.empty()
            })
        info(logger, "LCQ-Core", "contexts", "initialized (${currentContext.get().getDomainNames().size} domains loaded)")
    }

    override fun attach(domain: String, value: JsonSerializable) {
        try {
            if (shutDownFlag.get()) {
                reportRejected("put")
                return
            }
            // The blank check runs after the shutdown check, so a blank domain after shutdown is
            // reported as rejected, not just warned.
            if (domain.isBlank()) {
                // Blank domain: warn + reject, no crash.
                warn(logger, "LCQ-Core", "contexts", "put rejected — blank domain")
                return
            }
            // Mutate the in-memory value FIRST, then enqueue the persist.
            do {
                // If another attach replaced the snapshot in between, compareAndSet fails and the
                // change is reapplied to the newer snapshot, so no concurrent update is lost.
                val previous = currentContext.get()
                val updated = previous.withDomain(domain, value)
            } while (!currentContext.compareAndSet(previous, updated))
            // The task re-reads currentContext at run time.
            diskDispatcher.execute(PersistTask("contexts", this))
        } catch (t: Throwable) {
            reportError("put", t)
        }
    }

    override fun getContext(): Contexts = currentContext.get()

    override fun flush(timeoutMs: Long): Boolean {
        val trace = diagnostics.startTrace("phx-contexts-flush")
        try {
            // After shutdown there is nothing to persist, so this reports true without writing.
            if (shutDownFlag.get()) return true
            // Persist the current snapshot on the dispatcher and wait for it, bounded by timeoutMs.
            val flushed = FutureTask { persistNow() }

            // Clamp: a non-positive timeout is an immediate poll.
            val durable = try {
                // A fresh Any() key means this task never shares a key with a PersistTask or
                // another flush.
                diskDispatcher.execute(FlushTask(Any(), flushed))
                // A negative timeout becomes 0, so -5 behaves like 0. An unfinished task then
                // throws TimeoutException and the result is false.
                flushed.get(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                // Restore the interrupt flag so callers up the stack still see it.
                Thread.currentThread().interrupt()
                false
            } catch (t: Throwable) {
                // TimeoutException (slow disk) or an unexpected rethrown failure → NOT durable.
                false
            }
            // A shutdown during the wait makes the flush report true without the durability error.
            if (shutDownFlag.get()) {
                info(logger, "LCQ-Core", "contexts", "flush no-op — shut down")
                return true
            }
            if (!durable) {
                error(logger, "LCQ-Core", "contexts", "flush did not achieve durability in ${timeoutMs}ms")
                reportException(
                    diagnostics,
                    IllegalStateException("flush durability failed"),
                    "contexts",
                    "flush",
                    priority = 1,
                )
            } else {
                debug(logger, "LCQ-Core", "contexts", "flush drained (durable)")
            }
            // False on timeout does not cancel the task; it may still write later.
            return durable
        } finally {
            trace.end()
        }
    }

    override fun purge() {
        if (shutDownFlag.get()) {
            reportRejected("purge")
            return
        }
        // Reset the in-memory map, then clear the store (best-effort).
        debug(logger, "LCQ-Core", "contexts", "purge requested")
        // Emptying the snapshot before taking the lock means any persist that runs afterwards
        // writes empty contexts, not the old ones.
        currentContext.set(Contexts.empty())
        // Hold the persist lock so the clear does not interleave with a write.
        synchronized(persistLock) {
            clearStore("purge", priority = 0)
        }
    }

    override fun shutdown() {
        // Double-shutdown latch.
        if (!shutDownFlag.compareAndSet(false, true)) {
            error(logger, "LCQ-Core", "contexts", "shutdown called more than once")
            reportException(
                diagnostics,
                IllegalStateException("double shutdown"),
                "contexts",
                "shutdown",
            )
            return
        }
        // The flag is already set, so any later persistNow returns false instead of rewriting the
        // cleared file.
        currentContext.set(Contexts.empty())
        // Best-effort clear, serialized with a persist.
        synchronized(persistLock) {
            clearStore("shutdown", priority = 1)
        }
    }

    /** Keyed task that persists the current snapshot when run. */
    private class PersistTask(
        override val key: Any,
        private val manager: ContextsManager,
    ) : KeyedRunnable {
        /**
         * Every PersistTask writes whatever the snapshot is when it runs, so a late run never
         * writes a stale value.
         */
        override fun run() {
            manager.persistNow()
        }
    }

    /** Runs the flush [task] on the dispatcher under its own [key]. */
    private class FlushTask(
        override val key: Any,
        private val task: FutureTask<Boolean>,
    ) : KeyedRunnable {
        override fun run() {
            // FutureTask.run stores any exception in the future. get() rethrows it wrapped, and
            // flush turns that into false.
            task.run()
        }
    }

    /** Writes the current snapshot to [store] under the persist lock and returns
     *  whether it was written; returns false after shutdown. A write fault is
     *  reported. */
    private fun persistNow(): Boolean {
        synchronized(persistLock) {
            // Shutdown sets the flag before taking this lock. A write therefore either finishes
            // before the shutdown clear or is skipped.
            if (shutDownFlag.get()) return false
            return try {
                store.set(currentContext.get())
                true
            } catch (t: Throwable) {
                // Returning false makes flush report itself as not durable.
                reportFailure("persist", t, priority = 0)
                false
            }
        }
    }

    /**
     * Clears the store; a clear fault is reported via [reportFailure] at [priority].
     */
    private fun clearStore(site: String, priority: Int) {
        try {
            store.clear()
        } catch (t: Throwable) {
            // A clear fault is reported and not rethrown, so purge and shutdown always complete.
            reportFailure("$site-clear", t, priority = priority)
        }
    }

    private fun reportRejected(op: String) {
        warn(logger, "LCQ-Core", "contexts", "$op after shutdown — rejected")
        reportException(diagnostics, IllegalStateException("$op after shutdown"), "contexts", op)
    }

    /** Catch-and-report a failed operation. */
    private fun reportError(op: String, t: Throwable) {
        error(logger, "LCQ-Core", "contexts", "$op failed", t)
        reportException(diagnostics, t, "contexts", op)
    }

    /**
     * Record the store failure to the shared [DiagnosticsRecorder] with the
     * per-site [priority].
     */
    private fun reportFailure(site: String, t: Throwable, priority: Int) {
        error(logger, "LCQ-Core", "contexts", "$site failed", t)
        reportException(diagnostics, t, "contexts", site, priority)
    }

    private companion object
}
