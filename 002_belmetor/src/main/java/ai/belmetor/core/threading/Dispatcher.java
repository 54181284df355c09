/*
 * Takes a Runnable to run; the thread and timing are not fixed here.
 */
package ai.belmetor.core.threading;

public interface Dispatcher {
    void execute(Runnable runnable);
}
