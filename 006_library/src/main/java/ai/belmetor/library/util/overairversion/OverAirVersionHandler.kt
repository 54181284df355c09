package ai.belmetor.library.util.overairversion

/** Keeps the over-the-air (CodePush/Expo) version of one type and adds it to the app version. */
internal interface OverAirVersionHandler {
    fun applyVersion(version: String?, type: Int, isSetByUser: Boolean?)

    fun formatVersion(version: String): String
}
