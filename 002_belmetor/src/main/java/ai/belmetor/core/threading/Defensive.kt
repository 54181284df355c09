/*
 * Extension that wraps a Runnable so anything it throws is logged.
 */
package ai.belmetor.core.threading

import ai.belmetor.core.sdklogger.ILogger

internal fun Runnable.defensive(logger: ILogger): Runnable = DefensiveRunnable(this, logger)
