package ai.belmetor.library.util.debug

/** Whether the app runs in the SDK's debug mode. */
internal interface DebugUtils {
    fun isInDebugMode(): Boolean
}
