/*
 * Holds an executor service, a logger and a shared shutdown flag; the class declares no behaviour
 * of its own.
 */
package ai.belmetor.core.threading

import ai.belmetor.core.sdklogger.ILogger
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

public class ExecutorContext(
        private val executor: ExecutorService,
        private val logger: ILogger,
        private val isShutdown: AtomicBoolean,
    )
