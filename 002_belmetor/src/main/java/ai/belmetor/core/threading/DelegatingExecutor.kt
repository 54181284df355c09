/*
 * Exposes any Dispatcher as a SerialDispatcher by forwarding each task unchanged.
 */
package ai.belmetor.core.threading

public class DelegatingExecutor(private val delegate: Dispatcher) : SerialDispatcher {
    public override fun execute(task: Runnable): Unit = delegate.execute(task)
}
