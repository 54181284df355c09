package ai.belmetor.core.threading;

public interface KeyedRunnable extends Runnable {
    Object getKey();
}
