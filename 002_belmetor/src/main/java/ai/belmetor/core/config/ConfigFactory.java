package ai.belmetor.core.config;

public interface ConfigFactory {
    Configuration create(ConfigData data);
}
