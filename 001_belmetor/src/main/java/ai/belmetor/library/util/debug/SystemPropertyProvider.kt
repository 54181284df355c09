package ai.belmetor.library.util.debug

/** Reads Android system properties. */
internal interface SystemPropertyProvider {
    fun getSystemProperty(key: String): String?
}
