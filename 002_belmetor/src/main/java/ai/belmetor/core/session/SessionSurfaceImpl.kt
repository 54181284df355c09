/*
 * Keeps one active session record in a SessionStore and updates it as the app moves between
 * foreground and background, rotates or shuts down. Every change to snapshot and foreground
 * happens inside synchronized(lock), and each change is written to the store in the same block, so
 * the stored record follows the in-memory copy. A SessionTicker posts heartbeat() to the data
 * lane, where the duration is recomputed from the monotonic clock. Each transition switches the
 * ticker between the foreground and background cadence. The published context in contextHolder is
 * set directly by adoptGhost and shutdown, but after rotate only once the caller invokes commit()
 * on the returned RotationResult.
 */
package ai.belmetor.core.session

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.platform.nanosToMicros
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.session.config.SessionConfig
import ai.belmetor.core.threading.ParallelDispatcher
import ai.belmetor.core.threading.Scheduler
import ai.belmetor.core.threading.DataLane.assertDataLane
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Internal writer-side session implementation backed by a [SessionStore]. The active session
 * snapshot and the foreground flag are changed under [lock].
 */
internal class SessionSurfaceImpl(
    private val store: SessionStore,
    private val clock: Clock,
    private val contextHolder: SessionHolder,
    private val scheduler: Scheduler,
    private val dataLane: ParallelDispatcher,
    private val config: SessionConfig,
    private val processId: Int,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : SessionSurface {
    /**
     * Active session as last written to the store; null before adoptGhost and after shutdown,
     * where most paths return early and rotate throws.
     */
    @Volatile private var snapshot: Session? = null

    /**
     * True between an accepted onForeground and the next onBackground, rotate or shutdown; it
     * turns repeated onForeground calls into no-ops and gates onBackground.
     */
    @Volatile private var foreground: Boolean = false

    /**
     * Also handed to RotationResult.commit through lockOf, so publishing a successor cannot
     * interleave with a heartbeat or a transition.
     */
    private val lock = Any()

    /**
     * Set once by shutdown and checked before taking the lock, so late heartbeats and transitions
     * do nothing.
     */
    private val closed = AtomicBoolean(false)

    private val ticker = SessionTicker(scheduler)

    // Runs one heartbeat on the data lane.
    private fun scheduleTick() {
        // Ticks run on the same lane that onForeground, onBackground and rotate assert, so their
        // store writes are ordered with those calls.
        dataLane.execute { heartbeat() }
    }

    // ---- Heartbeat ---------------------------------------------------

    private fun heartbeat() {
        // No heartbeat may mutate the session after shutdown().
        if (closed.get()) return

        // Read and write of the snapshot share one critical section, so a concurrent rotate or
        // shutdown is not overwritten with a stale copy.
        synchronized(lock) {
            val current = snapshot ?: return
            val now = clock.monotonicNanos
            // Elapsed time comes from the monotonic clock, so wall-clock changes do not affect it;
            // e.g. 45_000_000_000 ns elapsed gives 45_000_000 µs.
            val rawMicros = nanosToMicros(now - current.startMonotonicNanos)
            // Active only once onForeground has set foregroundStartMicros.
            val active = current.foregroundStartMicros != MICROS_UNSET

            // E.g. a never-foregrounded session at 130 s elapsed has 130_000_000 ≥ 120_000_000, so
            // its duration is frozen at 120_000_000 and the ticker stops; at 90 s it falls through
            // and records 90_000_000.
            if (!active && rawMicros >= BG_IDLE_CAP_MICROS) {
                // Skips the store write when the cap is already recorded, so a tick that runs
                // after the ticker stopped does not rewrite an unchanged record.
                if (current.durationMicros != BG_IDLE_CAP_MICROS) {
                    val updated = current.copy(durationMicros = BG_IDLE_CAP_MICROS)
                    snapshot = updated
                    store.update(updated)
                }
                // Nothing in heartbeat restarts the ticker; only the ticker calls in the
                // transition methods and armTimer do.
                ticker.stop()
                info(
                    logger,
                    TAG,
                    "session",
                    "background heartbeat capped at " +
                        "2m — duration frozen for ${current.context.sessionId.hex}",
                )
                return
            }

            // Active sessions, or idle ones under the cap, take the raw elapsed time as their
            // duration.
            val updated = current.copy(durationMicros = rawMicros)
            snapshot = updated
            store.update(updated)
        }
    }

    /**
     * Starts the ticker at the cadence that matches the session's foreground state; used after
     * adoptGhost.
     */
    private fun armTimer(snap: Session) {
        val cadenceMillis =
            if (snap.foregroundStartMicros != MICROS_UNSET) {
                // Microseconds become milliseconds by integer division, e.g. 30_000_000 gives
                // 30_000 ms; any setting under 1000 µs gives 0.
                config.periodicDurationCaptureMicros / 1000
            } else {
                config.periodicDurationCaptureBgMicros / 1000
            }

        // A zero or negative cadence disables periodic capture: the ticker is not started.
        if (cadenceMillis <= 0L) return

        ticker.start(cadenceMillis.coerceAtLeast(1L)) { scheduleTick() }
    }

    /**
     * Reads contextHolder rather than snapshot, so after rotate the old context is still returned
     * until commit runs.
     */
    override fun current(): SessionContext? = contextHolder.current()

    // ==================================================================
    // Recovery
    // ==================================================================

    override fun recover(): RecoveryResult {
        // The trace is ended in finally, so it closes even when the store read throws.
        val trace = diagnostics.startTrace("phx-session-recovery-load")
        try {
            val all = store.getAll()

            // Running and ended sessions are split on endReason NONE, so every stored record lands
            // in exactly one list.
            val running =
                all
                    .filter {
                        it.endReason == SessionState.NONE
                    }
            val ended =
                all
                    .filterNot {
                        it.endReason == SessionState.NONE
                    }
                    .toMutableList()

            val hanging = run {
                if (running.isEmpty()) {
                    null
                } else if (running.size == 1) {
                    // A single running session: it becomes the hanging one.
                    running[0]
                } else {
                    // Ascending startMicros, so the last element is the most recent running
                    // session.
                    val sorted = running.sortedWith(SessionStartComparator)
                    // Several running sessions: older ones are closed as NORMAL, the most recent
                    // one becomes the hanging session.
                    if (running.size > 2) {
                        // Two running sessions are resolved silently; three or more also log a
                        // warning.
                        warn(
                            logger,
                            TAG,
                            "session",
                            "recover: " +
                                "${running.size} RUNNING — cascading prior crashes " +
                                "(Decision #14 single-process scope)",
                        )
                    }
                    // E.g. running starts 100, 250 and 400: the first two become NORMAL with
                    // durations 150 and 150 in ended, and the one at 400 is returned as hanging.
                    for ((i, s) in sorted.dropLast(1).withIndex()) {
                        val nextStart = sorted[i + 1].startMicros
                        // Equal start times would give zero, and the clamp keeps the result from
                        // going negative.
                        val synthetic = (nextStart - s.startMicros).coerceAtLeast(0L)
                        ended +=
                            s.copy(
                                durationMicros = synthetic,
                                endReason = SessionState.NORMAL,
                            )
                    }
                    sorted.last()
                }
            }

            debug(
                logger,
                TAG,
                "session",
                "recover: ${ended.size} ended, hanging=${hanging != null}",
            )
            // The NORMAL copies exist only in this result; recover writes nothing to the store, so
            // those records stay stored as running.
            return RecoveryResult(legitimatelyEnded = ended, hanging = hanging)
        } finally {
            trace.end()
        }
    }

    /**
     * Goes straight to the store without taking the lock and does not touch snapshot.
     */
    override fun removeSession(sessionId: String) {
        store.remove(sessionId)
    }

    override fun adoptGhost(ghostState: GhostState) {
        val trace = diagnostics.startTrace("phx-session-adopt")
        try {
            val context =
                SessionContext(
                    sessionId = ghostState.context.sessionId,
                    launchId = ghostState.context.launchId,
                )

            // Duration restarts at INITIAL_DURATION_MICROS and foregroundStartMicros is unset, so
            // the adopted session counts as backgrounded until onForeground.
            val session =
                Session(
                    context = context,
                    processId = ghostState.processId,
                    startMicros = ghostState.startMicros,
                    startMonotonicNanos = ghostState.startMonotonicNanos,
                    durationMicros = INITIAL_DURATION_MICROS,
                    foregroundStartMicros = MICROS_UNSET,
                    stitched = false,
                    endReason = SessionState.NONE,
                )

            // Install the ghost as the active session; the next foreground entry flips
            // `foreground`.
            synchronized(lock) {
                snapshot = session
                foreground = false
                // Added as a record rather than updated, inside the same lock that publishes the
                // snapshot.
                store.add(session)
                // Publishes ghostState.context itself, not the rebuilt context stored in the
                // session.
                contextHolder.setCurrent(ghostState.context)
            }

            // Runs outside the lock; with foregroundStartMicros unset, armTimer picks the
            // background cadence.
            armTimer(session)
            info(logger, TAG, "session", "adopted ghost session: ${ghostState.context.sessionId.hex}")
        } finally {
            trace.end()
        }
    }

    // ==================================================================
    // onForeground / onBackground — DataLane invariant
    // ==================================================================

    override fun onForeground(tsMicros: Long) {
        // Transitions must run on the data lane so they are ordered with heartbeats and rotate.
        assertDataLane("SessionSurface.onForegroundEntered")
        if (closed.get()) return

        val updated =
            synchronized(lock) {
                // A return inside synchronized leaves onForeground entirely, skipping the ticker
                // change and the log.
                val current = snapshot ?: return // bail if not initialized

                // A second onForeground without an intervening onBackground changes nothing.
                if (foreground) return

                foreground = true

                // Stitch decision only on the background-to-foreground transition
                // (foregroundStartMicros was unset).
                val wasBackgrounded = current.foregroundStartMicros == MICROS_UNSET
                // Stitching is decided only when foregroundStartMicros is unset; otherwise the
                // earlier decision is kept.
                val stitch =
                    when {
                        wasBackgrounded -> StitchPolicy.shouldStitch(tsMicros, store.getTotalSize(), config)
                        else -> current.stitched
                    }
                val fgStart =
                    when {
                        wasBackgrounded -> tsMicros
                        else -> current.foregroundStartMicros
                    }

                // Duration here uses wall-clock tsMicros minus startMicros, e.g. start 1_000_000
                // and ts 61_000_000 give 60_000_000; the next heartbeat replaces it with the
                // monotonic value.
                val updatedSnapshot =
                    current.copy(
                        durationMicros = tsMicros - current.startMicros,
                        foregroundStartMicros = fgStart,
                        stitched = stitch,
                    )
                snapshot = updatedSnapshot
                store.update(updatedSnapshot)
                updatedSnapshot
            }

        // Ticker cadence flips to foreground; rescheduled outside the lock.
        val cadenceMillis = config.periodicDurationCaptureMicros / 1000
        // Rescheduled after the lock is released; a non-positive cadence stops ticking instead.
        if (cadenceMillis > 0L) {
            ticker.restartIfCadenceChanged(cadenceMillis.coerceAtLeast(1L)) { scheduleTick() }
        } else {
            ticker.stop()
        }

        info(
            logger,
            TAG,
            "session",
            "foreground promotion ${updated.context.sessionId.hex} stitched=${updated.stitched}",
        )
    }

    override fun onBackground(tsMicros: Long) {
        assertDataLane("SessionSurface.onBackgroundEntered")
        if (closed.get()) return

        val sessionId =
            synchronized(lock) {
                if (snapshot == null) return
                // Only a foreground session moves to background, so repeated onBackground calls
                // are no-ops.
                if (!foreground) return
                foreground = false

                // The snapshot itself is not changed here; foregroundStartMicros keeps its value.
                store.setLimit(tsMicros)
                snapshot?.context?.sessionId?.hex
            }

        // Ticker cadence relaxes to the background cadence.
        val cadenceMillis = config.periodicDurationCaptureBgMicros / 1000
        if (cadenceMillis > 0L) {
            ticker.restartIfCadenceChanged(cadenceMillis.coerceAtLeast(1L)) { scheduleTick() }
        } else {
            ticker.stop()
        }

        debug(logger, TAG, "session", "background entered $sessionId at tsMicros=$tsMicros")
    }

    // ==================================================================
    // Rotation — caller must be on the data lane.
    // ==================================================================

    override fun rotate(): SessionRotation {
        // Rotation must run on the data lane so no heartbeat writes the old record after it is
        // sealed.
        assertDataLane("SessionSurface.rotate")

        val trace = diagnostics.startTrace("phx-session-rotate")
        try {
            val (oldSession, oldSessionId, successorContext) =
                synchronized(lock) {
                    // With no active session this throws IllegalStateException, and the trace
                    // still ends in finally.
                    val current = snapshot ?: error("rotate with no running session")

                    // Seal the old session as NORMAL.
                    val now = clock.monotonicNanos
                    // The sealed duration comes from the monotonic clock, like heartbeat.
                    val sealedOld =
                        current.copy(
                            durationMicros = nanosToMicros(now - current.startMonotonicNanos),
                            endReason = SessionState.NORMAL,
                        )

                    // Allocate the successor with the same launch id.
                    val nowMicros = clock.microTime
                    // A new id is derived from the current wall-clock micros, while launchId
                    // carries over so both sessions share the launch.
                    val newContext =
                        SessionContext(
                            sessionId = SessionIds.create(nowMicros),
                            launchId = current.context.launchId,
                        )
                    val freshSession =
                        Session(
                            context = newContext,
                            processId = processId,
                            startMicros = nowMicros,
                            startMonotonicNanos = clock.monotonicNanos,
                            durationMicros = INITIAL_DURATION_MICROS,
                            foregroundStartMicros = MICROS_UNSET,
                            stitched = false,
                            endReason = SessionState.NONE,
                        )

                    // Add the new session first, then seal the old one. A crash in between leaves
                    // two running sessions, which recover() resolves by start time.
                    store.add(freshSession)

                    store.update(sealedOld)

                    // Switch snapshot to the new session; it starts in background.
                    snapshot = freshSession
                    // Cleared so the next onForeground treats the fresh session as backgrounded
                    // and makes a stitch decision.
                    foreground = false

                    Triple(sealedOld, current.context.sessionId.hex, newContext)
                }

            // Re-arm at the background cadence.
            val cadenceMillis = config.periodicDurationCaptureBgMicros / 1000
            // The fresh session starts in background, so the background cadence applies; a
            // non-positive cadence stops the ticker.
            if (cadenceMillis > 0L) {
                ticker.restartIfCadenceChanged(cadenceMillis.coerceAtLeast(1L)) { scheduleTick() }
            } else {
                ticker.stop()
            }

            info(
                logger,
                TAG,
                "session",
                "rotated $oldSessionId → ${successorContext.sessionId.hex}",
            )

            // Until commit runs, contextHolder still holds the old context and the store keeps the
            // sealed old record; commit changes both under this object's lock.
            return RotationResult(
                finalizedOld = oldSession,
                surface = this,
                successor = successorContext,
                oldHex = oldSessionId,
            )
        } finally {
            trace.end()
        }
    }

    // ==================================================================
    // Shutdown
    // ==================================================================

    override fun shutdown() {
        // Only the first caller passes, which makes shutdown idempotent.
        if (!closed.compareAndSet(false, true)) return
        // Stopped before taking the lock; heartbeats already queued see closed and return.
        ticker.stop()

        synchronized(lock) {
            val current = snapshot

            if (current != null) {
                val now = clock.monotonicNanos
                val duration = nanosToMicros(now - current.startMonotonicNanos)

                // The store limit is set only if the session was in foreground, using the current
                // wall-clock time.
                if (foreground) {
                    store.setLimit(clock.microTime)
                }
                // Stored as NORMAL so a later recover lists it as ended, not hanging.
                val tombstone =
                    current.copy(
                        durationMicros = duration,
                        endReason = SessionState.NORMAL,
                    )
                store.update(tombstone)
            }
            snapshot = null
            foreground = false
            // Readers of current() see no session after shutdown.
            contextHolder.setCurrent(null)
        }
        info(
            logger,
            TAG,
            "session",
            "shutdown — session finalized on disk for recovery",
        )
    }

    /** Accessors used by [RotationResult], plus shared constants. */
    internal companion object PrivateCompanion {
        internal fun storeOf(core: SessionSurfaceImpl): SessionStore = core.store

        internal fun contextHolderOf(core: SessionSurfaceImpl): SessionHolder = core.contextHolder

        /**
         * Gives RotationResult.commit the same monitor that rotate and the transitions use.
         */
        internal fun lockOf(core: SessionSurfaceImpl): Any = core.lock

        private const val TAG = "LCQ-Core"

        /**
         * Sentinel for foregroundStartMicros meaning the session has not entered foreground.
         */
        private const val MICROS_UNSET = -1L

        // Two minutes: a background session stops accruing duration past this.
        private const val BG_IDLE_CAP_MICROS = 120_000_000L

        /**
         * 5_000_000 µs, i.e. 5 s, the starting duration for fresh and adopted sessions.
         */
        private const val INITIAL_DURATION_MICROS = 5_000_000L
    }
}
