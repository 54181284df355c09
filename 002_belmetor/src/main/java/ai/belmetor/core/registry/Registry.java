/*
 * Generic contract for adding and removing items of one type.
 */
package ai.belmetor.core.registry;

public interface Registry<T> {
    void register(T item);

    void unregister(T item);
}
