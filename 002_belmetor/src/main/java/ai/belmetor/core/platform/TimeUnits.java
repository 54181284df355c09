/*
 * Converts nanoseconds to microseconds by integer division, which truncates toward zero, so 1999
 * becomes 1 and -1999 becomes -1.
 */
package ai.belmetor.core.platform;

public abstract class TimeUnits {
    public static final long nanosToMicros(long nanos) {
        return nanos / 1000;
    }
}
