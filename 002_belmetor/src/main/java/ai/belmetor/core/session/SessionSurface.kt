package ai.belmetor.core.session

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.session.config.SessionConfig
import ai.belmetor.core.threading.ParallelDispatcher
import ai.belmetor.core.threading.Scheduler
import android.os.Process
import java.io.File

/**
 * Internal (writer-side only) session lifecycle: recovery of stored sessions, foreground and
 * background transitions, rotation and shutdown. Also exposes the current session context so
 * it can be read by other modules.
 */
internal interface SessionSurface : SessionContextProvider {
    /**
     * Reads the stored sessions once and splits them into ended sessions and at most one
     * hanging (still running) session.
     */
    fun recover(): RecoveryResult

    /** Removes a session record from the store. */
    fun removeSession(sessionId: String)

    /**
     * Makes a session left running by a previous process the active session again, keeping its
     * session id and launch id.
     */
    fun adoptGhost(ghostState: GhostState)

    /** Called when the app enters the foreground. */
    fun onForeground(tsMicros: Long)

    /** Called when the app enters the background. */
    fun onBackground(tsMicros: Long)

    /**
     * Seals the running session and starts its successor. [SessionRotation.commit] publishes the
     * successor context and removes the old record. Must be called on the data lane.
     */
    fun rotate(): SessionRotation

    /** Final flush + ticker cancel. Idempotent. */
    fun shutdown()

    /**
     * This indirection lets the surface be built from injected dependencies rather than
     * constructed directly.
     */
    interface SessionSurfaceFactory {
        fun create(
            logger: ILogger,
            diagnostics: DiagnosticsRecorder,
            baseDir: File,
            config: SessionConfig,
            clock: Clock,
            scheduler: Scheduler,
            dataExecutor: ParallelDispatcher,
        ): SessionSurface
    }

    class DefaultSessionSurfaceFactory : SessionSurfaceFactory {
        override fun create(
            logger: ILogger,
            diagnostics: DiagnosticsRecorder,
            baseDir: File,
            config: SessionConfig,
            clock: Clock,
            scheduler: Scheduler,
            dataExecutor: ParallelDispatcher,
        ): SessionSurface {
            // Session records live under baseDir/sessions. The mkdirs result is ignored, so a
            // directory that already exists is fine.
            val sessionsDir = File(baseDir, "sessions")
            sessionsDir.mkdirs()

            val store =
                FileSessionStore(
                    sessionsDir,
                    config.sessionFileCap,
                    diagnostics,
                    logger,
                    jsonWriterFactory,
                )

            // Sessions started by this surface carry this process's pid. Adopted ghosts keep the
            // pid stored in their GhostState.
            val processId = Process.myPid()
            // Each surface gets its own SessionHolder, so current() reflects only this surface's
            // session.
            return SessionSurfaceImpl(
                store,
                clock,
                SessionHolder(),
                scheduler,
                dataExecutor,
                config,
                processId,
                logger,
                diagnostics,
            )
        }
    }
}
