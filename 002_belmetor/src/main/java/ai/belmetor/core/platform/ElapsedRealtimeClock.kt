package ai.belmetor.core.platform

import android.os.SystemClock

/**
 * Android implementation of [Clock].
 *
 * [nanoTime] is calibrated against [System.currentTimeMillis] at construction (Unix epoch nanos).
 * [monotonicNanos] is `SystemClock.elapsedRealtimeNanos()`: monotonic and keeps counting during
 * device sleep.
 *
 * The elapsed clock is injectable through [elapsedRealtimeNanos]; by default it reads
 * `SystemClock.elapsedRealtimeNanos()`. `System.currentTimeMillis()` is read once at construction
 * to seed the wall-clock base.
 */
public class ElapsedRealtimeClock internal constructor(
    private val elapsedRealtimeNanos: () -> Long = SystemClock::elapsedRealtimeNanos,
) : Clock {
    /**
     * Read only once, so later wall-clock changes never move nanoTime. For example, 1,700 ms
     * becomes 1,700,000,000 ns, and 5 ms of elapsed time then gives that value plus 5,000,000.
     */
    private val wallClockBaseNanos: Long = System.currentTimeMillis() * 1_000_000L
    private val startNanos: Long = elapsedRealtimeNanos()

    override val nanoTime: Long get() = wallClockBaseNanos + (elapsedRealtimeNanos() - startNanos)

    override val monotonicNanos: Long get() = elapsedRealtimeNanos()
}
