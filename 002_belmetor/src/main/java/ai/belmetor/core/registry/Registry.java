package ai.belmetor.core.registry;

public interface Registry {
    void register(Object item);

    void unregister(Object item);
}
