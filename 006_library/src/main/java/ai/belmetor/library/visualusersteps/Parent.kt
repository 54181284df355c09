package ai.belmetor.library.visualusersteps

/** One screen the user saw, its screenshot and the steps taken on it. */
internal class Parent(val id: String, val screenName: String?, val timestamp: Long) {
    /** The screenshot's file name; set once the capture is saved. */
    @Volatile
    var screenshotId: String? = null

    val steps: MutableList<VisualUserStep> = mutableListOf()

    fun asStep(): VisualUserStep = VisualUserStep(null, screenName, null, null, null, timestamp, screenshotId, 1)
}
