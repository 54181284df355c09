package ai.belmetor.core.runtime

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.lifecycle.AppLifecycleMonitor
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.session.SessionComponent

import java.io.File
import java.util.concurrent.atomic.AtomicReference

// Process-wide values shared by the runtime graph.
internal class RuntimeContext(
    val logger: ILogger,
    val clock: Clock,
    val diagnostics: DiagnosticsRecorder,
    val baseDir: File,
    val monitor: AppLifecycleMonitor,
    ghost: SessionComponent?,
    // Process-wide proxy that per-session crash sinks are bound to.
    val uncaughtExceptionHandler: CrashHandler,
) {
    // Restored session component, handed out at most once (atomic swap, single owner).
    private val ghost = AtomicReference(ghost)

    /**
     * Hands out the restored component once. Later or concurrent callers get null, and so does
     * every caller when none was given.
     */
    fun takeGhost(): SessionComponent? = ghost.getAndSet(null)
}
