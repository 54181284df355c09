/*
 * Dispatcher subtype with no added methods, used as the type of the ThreadManager's parallel
 * dispatcher.
 */
package ai.belmetor.core.threading;

public interface ParallelDispatcher extends Dispatcher {
}
