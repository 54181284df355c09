package ai.belmetor.core.threading

/**
 * Any ordering guarantee comes entirely from the delegate.
 */
public class DelegatingExecutor(private val delegate: Executor2) : SerialDispatcher {
    public override fun execute(task: Runnable): Unit = delegate.execute(task)
}
