package ai.belmetor.library.visualusersteps

/**
 * One repro step: a screen the user saw (with its screenshot, [parentId] null) or an action on the
 * screen [parentId].
 */
internal data class VisualUserStep(
    val stepType: String?,
    val screenName: String?,
    val parentId: String?,
    val view: String?,
    val icon: String?,
    val timestamp: Long,
    val screenshotId: String?,
    val source: Int,
)
