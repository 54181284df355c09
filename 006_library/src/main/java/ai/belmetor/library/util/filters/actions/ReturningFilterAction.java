package ai.belmetor.library.util.filters.actions;

/**
 * Acts on a filtered value and returns a result.
 */
public interface ReturningFilterAction<T, R> {
    R apply(T t);
}
