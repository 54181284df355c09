package ai.belmetor.core.contexts;

import ai.belmetor.core.serialization.JsonSerializable;

public interface ContextManager {
    void attach(String key, JsonSerializable jsonSerializable);

    Contexts getContext();

    void flush();

    boolean isExpired(long timestamp);

    void shutdown();
}
