/*
 * Hands out named serial or general executors, a scheduler and a parallel dispatcher, and offers a
 * shutdown operation.
 */
package ai.belmetor.core.threading;

public interface ThreadManager {
    Dispatcher getSerialExecutor(String name);

    Dispatcher getExecutor(String name);

    Scheduler getScheduler();

    ParallelDispatcher getParallelDispatcher();

    void shutdown();
}
