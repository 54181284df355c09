/*
 * Looks up the configured log limit for this log's type, such as SCREENSHOT.
 */
package ai.belmetor.library.sessionreplay.model

import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator

internal fun SessionLog.maxSize(): Int =
    SessionReplayServiceLocator
        .getReplayConfigurations()
        .getLogLimitForType(logType)
