/*
 * A fluent wrapper around one value. Each filter replaces the value with its result, in call
 * order, and the final value is then returned, passed to an action, or mapped by a returning
 * action.
 */
package ai.belmetor.library.util.filters;

import ai.belmetor.library.util.filters.actions.FilterAction;
import ai.belmetor.library.util.filters.actions.ReturningFilterAction;

public class Filters<T> {

    private T t;

    private Filters(T t) {
        this.t = t;
    }

    public static <T> Filters<T> applyOn(T t) {
        return new Filters<T>(t);
    }

    /**
     * Mutates this instance and returns it, so chained calls feed each filter the previous
     * filter's output, including null.
     */
    public Filters<T> apply(Filter<T> filter) {
        t = filter.apply(t);
        return this;
    }

    public T thenGet() {
        return t;
    }

    public void thenDo(FilterAction<T> filterAction) {
            filterAction.apply(t);
    }

    public <N> N thenDoReturn(ReturningFilterAction<T, N> action) {
        return action.apply(t);
    }
}
