package ai.belmetor.core.threading;

public interface Executor2 {
    void execute(Runnable runnable);
}
