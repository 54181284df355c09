package ai.belmetor.library.core.eventbus

import ai.belmetor.library.internal.video.ScreenRecordingServiceAction

/** Carries actions to the auto screen recording. */
internal class AutoScreenRecordingEventBus private constructor() : EventBus<ScreenRecordingServiceAction.CustomeActions>() {
    companion object {
        private val instance = AutoScreenRecordingEventBus()

        @JvmStatic
        fun getInstance(): AutoScreenRecordingEventBus = instance
    }
}
