/*
 * Public screenshot request contract. Its factory wires the listener, an activity reference
 * wrapper, the capturing strategy for the requested type and a default hierarchy extractor into
 * ScreenshotRequestImpl.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.instacapture.ActivityReferenceManager
import ai.belmetor.library.screenshot.ScreenshotCaptor

interface ScreenshotRequest {
    val listener: ScreenshotCaptor.CapturingCallback
    val activity: ActivityReferenceManager

    fun start()

    companion object Factory {
        internal fun createScreenshotRequest(args: ScreenshotRequestArgs): ScreenshotRequest = ScreenshotRequestImpl(
            listener = args.listener,
            activity = ActivityReferenceManager(args.activity),
            capturingStrategy = InstaCapturer.FACTORY.forType(args.screenShotType),
            hierarchyExtractor = ScreenshotHierarchyExtractor.create()
        )
    }
}
