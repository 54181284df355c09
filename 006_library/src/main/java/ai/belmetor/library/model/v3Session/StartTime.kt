package ai.belmetor.library.model.v3Session

import ai.belmetor.library.sessionV3.di.SessionDependencies
import ai.belmetor.library.sessionV3.providers.BackgroundStateProvider

/**
 * Represents the start time of the session event (either in foreground or in background, and in both elapsed-nanos and system-micros)
 */
internal data class StartTime(
    val startNanoTime: Long,
    val backgroundMicroStartTime: Long,
    val foregroundMicroStartTime: Long
) {

    /**
     * -1 marks an unset time. If both micro times are -1, the start also counts as background and
     * getMicroStartTime returns -1.
     */
    val isStartedInBackground: Boolean
        get() = foregroundMicroStartTime == -1L

    /**
     * For example, foreground 1_500_000 with background -1 gives 1_500_000, and foreground -1 with
     * background 900 gives 900.
     */
    fun getMicroStartTime(): Long {
        return if (isStartedInBackground) {
            backgroundMicroStartTime
        } else {
            foregroundMicroStartTime
        }
    }

    companion object Factory {

        /**
         * Creates a [StartTime] from the given [SessionEvent], and using either the
         * given [BackgroundStateProvider] or the default instance if no [BackgroundStateProvider] is passed explicitly
         *
         * @param sessionEvent The [SessionEvent] from which to create the [StartTime]
         * @param backgroundStateProvider The [BackgroundStateProvider] used as reference for when the session started in the background
         */
        fun create(
            sessionEvent: SessionEvent,
            backgroundStateProvider: BackgroundStateProvider =
                SessionDependencies.backgroundStateProvider
        ): StartTime {
            val microStartTime = sessionEvent.microTime
            val startNanoTime = sessionEvent.nanoTime
            // The flag is read only at creation. Exactly one micro time receives microTime and the
            // other is set to -1. startNanoTime is copied either way.
            return if (backgroundStateProvider.isAppInBackground) {
                createBackgroundStart(startNanoTime, microStartTime)
            } else {
                createForegroundStart(startNanoTime, microStartTime)
            }
        }

        /**
         * Creates a [StartTime] from the given parameters with [StartTime.backgroundMicroStartTime] equal to [microStartTime]
         * and [StartTime.foregroundMicroStartTime] set to -1
         */
        private fun createBackgroundStart(nanoStartTime: Long, microStartTime: Long): StartTime {
            return StartTime(
                startNanoTime = nanoStartTime,
                backgroundMicroStartTime = microStartTime,
                foregroundMicroStartTime = -1
            )
        }

        /**
         * Creates a [StartTime] from the given parameters with [StartTime.foregroundMicroStartTime] equal to [microStartTime]
         * and [StartTime.backgroundMicroStartTime] set to -1
         */
        private fun createForegroundStart(nanoStartTime: Long, microStartTime: Long): StartTime {
            return StartTime(
                startNanoTime = nanoStartTime,
                backgroundMicroStartTime = -1,
                foregroundMicroStartTime = microStartTime
            )
        }
    }

    /**
     * Copies only the micro start times that are set (not -1) to the given [MutableMap] and returns it
     */
    fun fillMap(map: MutableMap<String, Any?>): MutableMap<String, Any?> {
        // For factory-built instances exactly one of "fs"/"bs" is written. For example, a
        // background start with microTime 2_000 yields only bs=2000.
        if (foregroundMicroStartTime != -1L) map["fs"] = foregroundMicroStartTime
        if (backgroundMicroStartTime != -1L) map["bs"] = backgroundMicroStartTime
        return map
    }
}
