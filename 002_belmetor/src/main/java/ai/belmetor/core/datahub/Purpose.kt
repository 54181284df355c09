package ai.belmetor.core.datahub

/** Purpose bits an entry carries in [BatchItem.size]. */
object Purpose {
    const val STREAMING = 1
    const val TELEMETRY = 2
}
