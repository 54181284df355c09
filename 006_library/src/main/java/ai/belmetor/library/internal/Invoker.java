/*
 * Supplies a value of type T each time invoke is called.
 */
package ai.belmetor.library.internal;

public interface Invoker<T> {

    T invoke();
}
