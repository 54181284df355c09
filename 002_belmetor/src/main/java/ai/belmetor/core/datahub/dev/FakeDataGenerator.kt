/*
 * Drives a timer that, on each tick, builds burstSize synthetic BatchItems and submits them to the
 * hub one at a time. start arms the timer at periodMs. The lifecycle callbacks re-arm it at
 * periodMs or bgPeriodMs, but only while running and only when the period actually changes. stop
 * cancels it. The running, currentPeriodMs and timer fields are shared state, changed only inside
 * the instance monitor by start, stop and updatePeriod. Each entry class keeps its sequence number
 * and identifier, and when written it picks field values by taking that sequence modulo its fixed
 * tables.
 */
package ai.belmetor.core.datahub.dev

import ai.belmetor.core.datahub.BatchEntry
import ai.belmetor.core.datahub.BatchItem
import ai.belmetor.core.datahub.DataHub
import ai.belmetor.core.lifecycle.LifecycleListener
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.threading.Cancellable
import ai.belmetor.core.threading.Scheduler
import android.util.JsonWriter
import java.util.Locale
import java.util.Random
import java.util.concurrent.atomic.AtomicLong

/**
 * Development-only producer that submits synthetic batch entries to
 * the Data Hub on a repeating schedule.
 *
 *   - [onStop] → switch to foreground cadence.
 *   - [onPause] → switch to background cadence (a background period
 *     of 0 stops the timer).
 *   - [onStart] → no-op.
 */
internal class FakeDataGenerator(
    private val hub: DataHub,
    private val logger: ILogger,
    private val clock: Clock,
    private val scheduler: Scheduler,
    private val burstSize: Int,
    private val periodMs: Long,
    private val bgPeriodMs: Long,
    private val multiPurposeEnabled: Boolean,
) : LifecycleListener {

    /**
     * Counter shared by all bursts; getAndIncrement gives each entry its own seq even if emitBurst
     * overlaps itself, and that seq chooses every table value the entry writes.
     */
    private val sequence = AtomicLong(0L)
    private val random = Random()

    /**
     * Gate for updatePeriod, so lifecycle callbacks that arrive before start or after stop leave
     * the timer off.
     */
    private var running: Boolean = false

    /**
     * Period of the armed timer, or 0 when none is armed; updatePeriod compares against it to skip
     * re-arming at the same cadence.
     */
    private var currentPeriodMs: Long = 0L

    private var timer: Cancellable? = null

    @Synchronized
    fun start() {
        running = true
        // restartTimer cancels any earlier timer first, so calling start twice leaves one
        // schedule, not two.
        restartTimer(periodMs)
        debug(logger, "LCQ-Core", "hub",
            "FakeDataGenerator started (burstSize=$burstSize, periodMs=$periodMs, " +
                "bgPeriodMs=$bgPeriodMs)")
    }

    @Synchronized
    fun stop() {
        running = false
        timer?.cancel()
        timer = null
        currentPeriodMs = 0L
        debug(logger, "LCQ-Core", "hub", "FakeDataGenerator stopped")
    }

    override fun onStart(tsMicros: Long) {
    }

    override fun onStop(tsMicros: Long) {
        updatePeriod(periodMs)
    }

    override fun onPause(tsMicros: Long) {
        updatePeriod(bgPeriodMs)
    }

    /**
     * Body of the repeating timer.
     */
    fun emitBurst() {
        for (i in 0 until burstSize) {
            val entry = createEntry(i, sequence.getAndIncrement())
            // Each submit is caught on its own, so a throwing hub only logs a warning and the loop
            // goes on to the next entry; the seq is used up whether or not the submit succeeded.
            val result = runCatching { hub.submit(entry) }
            result.exceptionOrNull()?.let { t ->
                warn(logger, "LCQ-Core", "hub", "fake submit failed: ${t.message}")
            }
        }
    }

    /**
     * Synthesize a single batch entry.
     *
     * - 0 → [ConsoleLogEntry]
     * - 1 → [BelmetorLogEntry]
     * - 2 → [NavigationEntry]
     * - 3 → [InteractionEntry]
     * - 4+ → [LifecycleEntry]
     */
    fun createEntry(index: Int, entrySeq: Long): BatchItem {
        // Entries built in the same microsecond share the clock prefix of their identifier, and
        // only the random suffix tells them apart.
        val micros = clock.microTime
        val identifier = buildId(micros)
        // Only navigation, interaction and lifecycle entries take this purpose count; the two log
        // entry types report 1 whatever the setting.
        val sz = if (multiPurposeEnabled) 3 else 1
        // The index is taken modulo 5, so a burst of 7 yields console, belmetor log, navigation,
        // interaction, lifecycle, console, belmetor log.
        return when (index % 5) {
            0 -> ConsoleLogEntry(entrySeq, identifier)
            1 -> BelmetorLogEntry(entrySeq, identifier)
            2 -> NavigationEntry(entrySeq, identifier, micros, sz)
            3 -> InteractionEntry(entrySeq, identifier, micros, sz)
            else -> LifecycleEntry(entrySeq, identifier, micros, sz)
        }
    }

    @Synchronized
    private fun updatePeriod(newPeriodMs: Long) {
        if (!running) return
        // An equal period returns early, so repeated onStop calls do not cancel and restart the
        // timer and push the next burst a full period later.
        if (newPeriodMs == currentPeriodMs) return
        restartTimer(newPeriodMs)
    }

    private fun restartTimer(intervalMs: Long) {
        timer?.cancel()
        // A non-positive interval disarms without scheduling while running stays true, so a later
        // onStop re-arms at periodMs.
        if (intervalMs <= 0) {
            timer = null
            currentPeriodMs = 0L
            return
        }
        currentPeriodMs = intervalMs
        // The initial delay equals the interval, so the first burst comes one full period after
        // arming, not at once.
        timer = scheduler.scheduleRepeating(intervalMs, intervalMs) { emitBurst() }
    }

    /**
     * Gives 16 hex digits of the microsecond clock, then 8 hex digits of a random int, 24
     * characters in all; a negative int prints as its two's-complement bits, so -1 gives ffffffff.
     */
    private fun buildId(micros: Long): String =
        String.format(Locale.ROOT, "%016x%08x", micros, random.nextInt())

    private class ConsoleLogEntry(
        private val seq: Long,
        private val identifier: String,
    ) : BatchItem {
        private val type = "CONSOLE_LOG"
        private val purposes = 1

        override fun getType(): String = type

        override fun getMeta(): BatchEntry? = null

        override fun size(): Int = purposes

        override fun writeTo(json: JsonWriter, flags: Int) {
            json.name("identifier").value(identifier)
            json.name("message").value("Synthetic log #$seq")
            // seq modulo 5 picks the level, so seq 7 writes INFO.
            json.name("log_level").value(LOG_LEVELS[(seq % LOG_LEVELS.size).toInt()])
        }

        companion object {
            private val LOG_LEVELS = arrayOf("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR")
        }
    }

    private class BelmetorLogEntry(
        private val seq: Long,
        private val identifier: String,
    ) : BatchItem {
        private val type = "BELMETOR_LOG"
        private val purposes = 1

        override fun getType(): String = type

        override fun getMeta(): BatchEntry? = null

        override fun size(): Int = purposes

        override fun writeTo(json: JsonWriter, flags: Int) {
            json.name("identifier").value(identifier)
            json.name("message").value("Synthetic log #$seq")
            json.name("log_level").value(LOG_LEVELS[(seq % LOG_LEVELS.size).toInt()])
        }

        companion object {
            private val LOG_LEVELS = arrayOf("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR")
        }
    }

    private class NavigationEntry(
        private val seq: Long,
        private val identifier: String,
        private val timestamp: Long,
        private val purposes: Int,
    ) : BatchItem {
        private val type = "NAVIGATION"

        override fun getType(): String = type

        override fun getMeta(): BatchEntry? = null

        override fun size(): Int = purposes

        override fun writeTo(json: JsonWriter, flags: Int) {
            json.name("identifier").value(identifier)
            // Each table is indexed by seq separately, so seq 5 writes DetailScreen, landscape and
            // webview.
            json.name("screen_name").value(SCREEN_NAMES[(seq % SCREEN_NAMES.size).toInt()])
            json.name("orientation").value(ORIENTATIONS[(seq % ORIENTATIONS.size).toInt()])
            json.name("screenshot_identifier").value("$identifier.png")
            json.name("source").value(SOURCES[(seq % SOURCES.size).toInt()])
            json.name("timestamp").value(timestamp)
        }

        companion object {
            private val SCREEN_NAMES = arrayOf("HomeScreen", "DetailScreen", "SettingsScreen", "ProfileScreen")
            private val ORIENTATIONS = arrayOf("portrait", "landscape")
            private val SOURCES = arrayOf("native", "webview")
        }
    }

    private class InteractionEntry(
        private val seq: Long,
        private val identifier: String,
        private val timestamp: Long,
        private val purposes: Int,
    ) : BatchItem {
        private val type = "INTERACTION"

        override fun getType(): String = type

        override fun getMeta(): BatchEntry? = null

        override fun size(): Int = purposes

        override fun writeTo(json: JsonWriter, flags: Int) {
            // The parent identifier is seq times 1000 in hex, zero-padded to 24 digits, so seq 1
            // gives 21 zeros followed by 3e8.
            val parentIdentifier = String.format(Locale.ROOT, "%024x", seq * 1000L)
            json.name("identifier").value(identifier)
            json.name("parent_identifier").value(parentIdentifier)
            json.name("screen_name").value(SCREEN_NAMES[(seq % SCREEN_NAMES.size).toInt()])
            json.name("interaction").value(INTERACTIONS[(seq % INTERACTIONS.size).toInt()])
            json.name("source").value(SOURCES[(seq % SOURCES.size).toInt()])
            json.name("timestamp").value(timestamp)
        }

        companion object {
            private val SCREEN_NAMES = arrayOf("HomeScreen", "DetailScreen", "SettingsScreen", "ProfileScreen")
            private val INTERACTIONS = arrayOf("tap", "scroll", "swipe", "long_press")
            private val SOURCES = arrayOf("native", "webview")
        }
    }

    private class LifecycleEntry(
        private val seq: Long,
        private val identifier: String,
        private val timestamp: Long,
        private val purposes: Int,
    ) : BatchItem {
        private val type = "LIFECYCLE"

        override fun getType(): String = type

        override fun getMeta(): BatchEntry? = null

        override fun size(): Int = purposes

        override fun writeTo(json: JsonWriter, flags: Int) {
            val parentIdentifier = String.format(Locale.ROOT, "%024x", seq * 1000L)
            // seq modulo 4 picks the scope and phase pair, and the screen table also has 4
            // entries, so screen and phase move together: seq 2 always writes SettingsScreen with
            // scene and activated.
            val phase = PHASES[(seq % PHASES.size).toInt()]
            json.name("identifier").value(identifier)
            json.name("parent_identifier").value(parentIdentifier)
            json.name("screen_name").value(SCREEN_NAMES[(seq % SCREEN_NAMES.size).toInt()])
            json.name("scope").value(phase.first)
            json.name("phase").value(phase.second)
            json.name("timestamp").value(timestamp)
        }

        companion object {
            private val SCREEN_NAMES = arrayOf("HomeScreen", "DetailScreen", "SettingsScreen", "ProfileScreen")
            private val PHASES = arrayOf(
                "app" to "became_active",
                "app" to "background",
                "scene" to "activated",
                "scene" to "disconnected",
            )
        }
    }

    companion object
}
