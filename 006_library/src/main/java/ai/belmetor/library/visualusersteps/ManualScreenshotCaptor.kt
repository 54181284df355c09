package ai.belmetor.library.visualusersteps

/** Takes a manual screenshot: the current screen again, as a new repro step. */
internal interface ManualScreenshotCaptor {
    fun duplicateCurrentParent()
}
