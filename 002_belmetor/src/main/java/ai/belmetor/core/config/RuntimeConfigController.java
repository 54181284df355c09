package ai.belmetor.core.config;

public interface RuntimeConfigController extends RuntimeConfigMutator {
    ConfigBundle getConfigStore();

    void reload();

    void apply();
}
