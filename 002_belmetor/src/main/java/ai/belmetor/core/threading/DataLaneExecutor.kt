/*
 * Wraps each task so it runs flagged as data-lane on the delegate.
 */
package ai.belmetor.core.threading

public class DataLaneExecutor(private val delegate: Dispatcher) : ParallelDispatcher {
    public override fun execute(task: Runnable): Unit =
        delegate.execute(Runnable { DataLane.runInDataLane { task.run() } })
}
