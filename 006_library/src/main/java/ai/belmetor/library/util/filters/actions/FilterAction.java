package ai.belmetor.library.util.filters.actions;

/**
 * Acts on a filtered value.
 */
public interface FilterAction<T> {
    void apply(T t);
}
