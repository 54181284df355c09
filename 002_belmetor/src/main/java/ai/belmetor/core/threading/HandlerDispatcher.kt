/*
 * Bundles an Android Handler with a logger and a shared shutdown flag; it declares no methods.
 */
package ai.belmetor.core.threading

import ai.belmetor.core.sdklogger.ILogger
import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean

public class HandlerDispatcher(
        private val handler: Handler,
        private val logger: ILogger,
        private val isShutdown: AtomicBoolean,
    )
