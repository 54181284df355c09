package ai.belmetor.library.core.eventbus

import ai.belmetor.library.model.ScreenshotResponse

/** Carries the MediaProjection screenshots of [ai.belmetor.library.screenshot.ScreenshotCaptureService]. */
internal class ScreenCaptureEventBus private constructor() : EventBus<ScreenshotResponse>() {
    companion object {
        private val instance = ScreenCaptureEventBus()

        @JvmStatic
        fun getInstance(): ScreenCaptureEventBus = instance
    }
}
