/*
 * Holds the log tag passed to every logger call in ApmGrpcNetworkLoggerImpl.
 */
package ai.belmetor.library.apmgrpclogger

object Constants {
    const val LOG_TAG = "ApmGrpcNetworkLogger"
}
