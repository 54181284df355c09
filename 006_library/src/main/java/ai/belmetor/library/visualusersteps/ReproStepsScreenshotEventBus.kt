package ai.belmetor.library.visualusersteps

import ai.belmetor.library.core.eventbus.eventpublisher.AbstractEventPublisher

// Screenshot capturing events bus
internal object ReproStepsScreenshotEventBus : AbstractEventPublisher<Int>() {
    /**
     * Notifies the subscribers that the screenshot is started
     */
    const val SCREENSHOT_CAPTURING_STARTED = 1

    /**
     * Notifies the subscribers that the screenshot capturing is finished
     */
    const val SCREENSHOT_CAPTURING_FINISHED = 2
}
