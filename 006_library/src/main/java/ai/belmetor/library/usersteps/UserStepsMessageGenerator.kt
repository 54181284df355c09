package ai.belmetor.library.usersteps

/** The readable messages of user steps. Step types read as words: "FRAGMENT_VIEW_CREATED" gives "view created". */
object UserStepsMessageGenerator {
    /** For example "com.app.MainActivity was resumed". */
    @JvmStatic
    fun generateActivityLifecycleStepMessage(event: String, activityName: String): String =
        "$activityName was ${event.lifecycleWords()}"

    /** For example "com.app.HomeFragment was attached in com.app.MainActivity", then " (extra)" when given. */
    @JvmStatic
    fun generateFragmentLifecycleStepMessage(event: String, fragmentName: String, activityName: String, extra: String?): String =
        "$fragmentName was ${event.lifecycleWords()} in $activityName" + (extra?.let { " ($it)" } ?: "")

    /** For example "Tap on android.widget.Button \"OK\" (ok_button) in com.app.MainActivity". */
    @JvmStatic
    fun generateUserActionStepMessage(type: String, viewType: String, resourceName: String?, label: String?, screenName: String?): String =
        buildString {
            append(type.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() })
            append(" on ").append(viewType)
            label?.let { append(" \"").append(it).append('"') }
            resourceName?.let { append(" (").append(it).append(')') }
            screenName?.let { append(" in ").append(it) }
        }

    private fun String.lifecycleWords(): String = substringAfter('_').lowercase().replace('_', ' ')
}
