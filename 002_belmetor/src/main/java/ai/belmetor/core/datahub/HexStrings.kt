package ai.belmetor.core.datahub

/**
 * Helpers for blob hex identifiers.
 */
object HexStrings {

    /**
     * Returns the hex string as given.
     *
     * @param hex The raw hex string.
     */
    fun normalize(hex: String): String {
        // The input is returned unchanged, with no case or whitespace changes.
        return hex
    }
}
