package ai.belmetor.library.sessionprofiler

import ai.belmetor.library.BelmetorFeature
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.sessionprofiler.model.timeline.SessionProfilerTimeline
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.threading.PoolProvider
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Samples the device state into the session profiler timeline while the app is in the foreground
 * and the SESSION_PROFILER feature is on: memory and storage at the high frequency, battery,
 * connectivity and orientation at the low one; the timeline keeps the last minute.
 */
internal object SessionProfiler {
    private val collector by lazy { DeviceStateCollector() }
    private val timeline = SessionProfilerTimeline()
    private var samplingTask: ScheduledFuture<*>? = null
    private var ticks = 0L

    @Synchronized
    fun start() {
        if (samplingTask != null || !InstabugCore.isFeatureEnabled(BelmetorFeature.SESSION_PROFILER)) return
        val interval = SessionProfilerTimeline.getTimeIntervalHighFrequency().coerceAtLeast(1).toLong()
        samplingTask = PoolProvider.scheduledExecutor.scheduleWithFixedDelay(::sample, 0, interval, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun stop() {
        samplingTask?.cancel(false)
        samplingTask = null
    }

    /** The samples of the last minute. */
    fun getTimeline(): SessionProfilerTimeline = timeline.trim()

    private fun sample() {
        try {
            timeline.addMemoryUsage(collector.getMemoryUsage())
            timeline.addStorageUsage(collector.getExternalStorageUsage())
            val lowFrequencyTicks = SessionProfilerTimeline.getTimeIntervalLowFrequency() /
                SessionProfilerTimeline.getTimeIntervalHighFrequency().coerceAtLeast(1)
            if (ticks++ % lowFrequencyTicks.coerceAtLeast(1) == 0L) {
                timeline.addBatteryState(collector.getBatteryStatus())
                timeline.addConnectivityState(collector.getNetworkState())
                timeline.addScreenOrientation(collector.getScreenOrientation())
            }
            timeline.trim()
        } catch (e: Exception) {
            BelmetorSDKLogger.e("BELMETOR-Core", "Session profiler sampling failed: ${e.message}", e)
        }
    }
}
