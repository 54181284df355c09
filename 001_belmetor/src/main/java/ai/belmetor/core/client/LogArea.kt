package ai.belmetor.core.client

/**
 * Diagnostic log/crash-report `area` label for this package.
 */
const val LOG_AREA = "client"
