package ai.belmetor.core.platform

/**
 * The clock that timestamps are read from.
 */
public interface Clock {
  /** Current time, nanoseconds. */
  public val nanoTime: Long

  /** Monotonic time, nanoseconds. */
  public val monotonicNanos: Long

  /** Current time, microseconds, derived from [nanoTime]. */
  public val microTime: Long
    get() = nanoTime.nanosToMicros()
}
