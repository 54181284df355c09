package ai.belmetor.library.model

/** One step the user took: a screen's lifecycle event or an action on a view. */
class UserStep {
    /** Milliseconds since the epoch. */
    var timeStamp: Long = 0

    var type: String? = null

    var message: String? = null

    /** Where the step came from; 0 for the app's own views and web views. */
    var logSource: Int = 0

    var args: Args? = null

    /** What the step acted on: the view's label and type, and the screen it was on. */
    class Args(
        val type: String?,
        val label: String?,
        val viewType: String?,
        val screenName: String?,
    )
}
