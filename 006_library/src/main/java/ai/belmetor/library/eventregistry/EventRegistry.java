package ai.belmetor.library.eventregistry;

import androidx.core.util.Consumer;

/**
 * Listeners receive the events notified to the registry.
 */
public interface EventRegistry<T> {
    void notifyEvent(T event);

    boolean addListener(Consumer<T> consumer);

    boolean removeListener(Consumer<T> consumer);
}
