/*
 * Runs the delegate and logs any Throwable under the "LCQ-Core" tag instead of rethrowing it, so
 * the throwable never reaches the executor.
 */
package ai.belmetor.core.threading

import ai.belmetor.core.sdklogger.ILogger

public class DefensiveRunnable(private val delegate: Runnable, private val logger: ILogger) :
        Runnable {
        public override fun run() {
            try {
                delegate.run()
            } catch (t: Throwable) {
                logger.e("LCQ-Core", "Uncaught throwable in dispatched task", t)
            }
        }
    }
