package ai.belmetor.core.platform

/**
 * The clock that timestamps are read from.
 */
public interface Clock {
  /** Current time, nanoseconds. */
  public val nanoTime: Long

  /** Monotonic time, derived from [nanoTime]. */
  public val monotonicNanos: Long
    get() = nanoTime.nanosToMicros()

  /** Current time, microseconds. */
  public val microTime: Long
}
