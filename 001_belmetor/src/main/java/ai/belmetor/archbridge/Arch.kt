package ai.belmetor.archbridge

/**
 * The SDK architecture a process runs on.
 */
enum class Arch {
    /**
     * Fallback whenever the phoenix flag is off or the marker file is missing.
     */
    LEGACY,
    PHOENIX,
}
