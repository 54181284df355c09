package ai.belmetor.library.tracking

/** Gives the name of the current screen in a screens tree. */
internal interface ScreenNameSource {
    fun getScreenName(screensRoot: ParentNode): String
}
