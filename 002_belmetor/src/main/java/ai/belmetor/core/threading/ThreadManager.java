package ai.belmetor.core.threading;

public interface ThreadManager {
    Executor2 getSerialExecutor(String name);

    Executor2 getExecutor(String name);

    Scheduler getScheduler();

    ParallelDispatcher getParallelDispatcher();

    void shutdown();
}
