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

    companion object {
        private val instance = PerSessionSettings()

        @JvmStatic
        fun getInstance(): PerSessionSettings = instance
    }
}
