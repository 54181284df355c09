package ai.belmetor.core.runtime

import java.util.concurrent.atomic.AtomicBoolean

//
// Process-wide default UncaughtExceptionHandler proxy.
//
// install() sets it as the default handler once and returns the existing proxy on
// later calls. A sink is bound and unbound per session; at most one crash per process
// is dispatched to a sink. A failure inside the sink is swallowed and the crash is
// always passed on to the previous handler, or rethrown if there was none.
//
class CrashHandler(
    private val previousHandler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler,
    UncaughtExceptionBinder {
    // Volatile sink slot: written by bind/unbind and read on the crashing thread.
    @Volatile
    private var sink: UncaughtExceptionSink? = null

    // Single-owner: only the first capture wins the CAS and dispatches the crash;
    // later ones fall through to previous-handler chaining only.
    private val handling = AtomicBoolean(false)

    override fun bind(sink: UncaughtExceptionSink) {
        this.sink = sink
    }

    // Only clear when the binding is still ours, so a newer sink is never wiped.
    override fun unbind(sink: UncaughtExceptionSink) {
        if (this.sink === sink) this.sink = null
    }

    override fun uncaughtException(
        thread: Thread,
        throwable: Throwable,
    ) {
        // The sink is read once into a local, so an unbind on another thread cannot null it
        // between the check and the call.
        val s = sink
        // The flag is tested only when a sink is bound. A crash with no sink does not use up the
        // single dispatch, but a dispatched crash does, and the flag is never reset.
        if (s != null && handling.compareAndSet(false, true)) {
            try {
                s.onUncaughtException(thread, throwable)
            } catch (_: Throwable) {
                // Ignore sink failures; the crash is still passed on below.
            }
        }

        // Chaining runs whether or not the sink ran or threw, so the previous handler always sees
        // the crash.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable)
        } else {
            // No previous handler. Rethrow on this thread.
            throw throwable
        }
    }

    /**
     * Synchronized so that two concurrent installs cannot both wrap the same previous handler.
     */
    internal companion object {
        // Idempotent: returns the installed proxy instead of chaining it onto itself.
        @Synchronized
        fun install(): CrashHandler {
            val existing = Thread.getDefaultUncaughtExceptionHandler()
            if (existing is CrashHandler) {
                // Already installed.
                return existing
            }
            val proxy = CrashHandler(previousHandler = existing)
            Thread.setDefaultUncaughtExceptionHandler(proxy)
            return proxy
        }
    }
}
