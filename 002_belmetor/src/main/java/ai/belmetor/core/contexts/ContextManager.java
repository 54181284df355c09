/*
 * Contract for attaching JSON-serializable values under keys, reading the combined contexts, and
 * flushing within a timeout.
 */
package ai.belmetor.core.contexts;

import ai.belmetor.core.serialization.JsonSerializable;

public interface ContextManager {
    void attach(String key, JsonSerializable jsonSerializable);

    Contexts getContext();

    void purge();

    boolean flush(long timeoutMs);

    void shutdown();
}
