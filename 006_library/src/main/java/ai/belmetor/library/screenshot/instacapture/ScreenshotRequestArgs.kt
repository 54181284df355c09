/*
 * Holds what the request factory needs: screenshot type, activity and result callback.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.screenshot.ScreenshotCaptor

import android.app.Activity

internal class ScreenshotRequestArgs(
    val screenShotType: Int,
    val activity: Activity,
    val listener: ScreenshotCaptor.CapturingCallback
)
