package ai.belmetor.library.eventregistry;

import androidx.core.util.Consumer;

/**
 * Listeners receive posted events. subscribe accepts consumers of T or of any supertype of T.
 */
public interface EventRegistry<T> {
    void post(T event);

    boolean subscribe(Consumer<? super T> listener);

    boolean unsubscribe(Consumer<? super T> listener);
}
