package ai.belmetor.library.util.filters;

/**
 * Turns a value into its filtered form, which may be null.
 */
public interface Filter<T> {
    T apply(T t);
}
