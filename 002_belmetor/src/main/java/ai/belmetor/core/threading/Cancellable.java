/*
 * Handle with a single cancel operation, returned by both Scheduler methods.
 */
package ai.belmetor.core.threading;

public interface Cancellable {
    void cancel();
}
