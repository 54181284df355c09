package ai.belmetor.library.sessionreplay

/** The screenshot quality profiles of [SessionReplay.setScreenshotQuality]. */
class ScreenshotQuality private constructor() {
    companion object {
        const val NORMAL = 0
        const val HIGH = 1
        const val GREYSCALE = 2
    }
}
