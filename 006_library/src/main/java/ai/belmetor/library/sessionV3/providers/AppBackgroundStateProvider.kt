package ai.belmetor.library.sessionV3.providers

/** True while the app is in the background, as the app's foreground/background events left it. */
internal object AppBackgroundStateProvider : BackgroundStateProvider {
    @Volatile
    var isInBackground: Boolean = true

    override fun isAppInBackground(): Boolean = isInBackground
}
