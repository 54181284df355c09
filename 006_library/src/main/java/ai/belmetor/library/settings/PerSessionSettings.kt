package ai.belmetor.library.settings

/** Settings that hold for this process only. */
internal class PerSessionSettings private constructor() {
    /** The share of logs kept (0..1] for this device's performance class; 1 keeps all. */
    @Volatile
    private var trimmingPercentage = 1f

    fun setTrimmingPercentage(percentage: Float) {
        trimmingPercentage = percentage
    }

    fun getTrimmingPercentage(): Float = trimmingPercentage

    /** Extra time (ms) a delayed session replay screenshot waits for a navigation one; none in this build. */
    fun extraFlushDelayMs(): Long = 0L

    /** Whether session replay may capture by its capturing mode (0 = no); always allowed in this build. */
    fun modeCapturingStatus(): Int = 1

    companion object {
        private val instance = PerSessionSettings()

        @JvmStatic
        fun getInstance(): PerSessionSettings = instance
    }
}
