package ai.belmetor.library.tracking

/** The work a [SessionTrackingHandler] runs when the app leaves the user's sight. */
internal class BackgroundTask(private val task: () -> Unit) : Runnable {
    override fun run() = task()
}
