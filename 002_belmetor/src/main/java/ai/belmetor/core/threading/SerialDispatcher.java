/*
 * Dispatcher subtype that adds no methods of its own.
 */
package ai.belmetor.core.threading;

public interface SerialDispatcher extends Dispatcher {
}
