package ai.belmetor.core.threading

import ai.belmetor.core.sdklogger.ILogger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

public object ControlExecutorFactory {

    /**
     * Creates a [SerialDispatcher] backed by a single-thread [ExecutorService](java.util.concurrent.ExecutorService).
     * A fresh, non-shutdown status flag is handed to the dispatcher.
     *
     * @param logger logger handed to the dispatcher
     * @return the control lane dispatcher
     */
    public fun createControlExecutor(logger: ILogger): SerialDispatcher {
        // A single worker thread runs control tasks one at a time in submission order.
        val delegate: ExecutorService =
            Executors.newSingleThreadExecutor(
                    ThreadingService.createThreadFactory("LCQ-control"),
                )
        // Each call creates its own flag and thread, shared with no other dispatcher created here.
        val shutdownFlag = AtomicBoolean(false)
        val direct = DirectDispatcher(delegate, logger, shutdownFlag)
        return DelegatingExecutor(direct)
    }
}
