/*
 * Runs a runnable once after a delay, or repeatedly with a period, and returns a handle that
 * cancels it.
 */
package ai.belmetor.core.threading;

public interface Scheduler {
    Cancellable schedule(long delay, Runnable runnable);

    Cancellable scheduleRepeating(long delay, long period, Runnable runnable);
}
