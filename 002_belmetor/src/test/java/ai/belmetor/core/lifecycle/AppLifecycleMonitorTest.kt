/*
 * Checks AppLifecycleMonitor's visible-activity counting and its 700 ms background debounce. Note
 * the recording listener's naming: onStop records "foreground", onPause records "background" and
 * onStart records "screen-off". The monitor is created and attached in the init block, so each
 * test instance gets a fresh monitor and an empty event list. idleMain advances main-thread time
 * so that pending debounce work can run.
 */
package ai.belmetor.core.lifecycle

import ai.belmetor.testing.idleMain
import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLifecycleMonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()

    /**
     * The listener is registered before attach, so no callback raised during attach is missed.
     */
    init {
        AppLifecycleMonitor().apply {
            register(object : LifecycleListener {
                override fun onStop(tsMicros: Long) { events += "foreground" }
                override fun onPause(tsMicros: Long) { events += "background" }
                override fun onStart(tsMicros: Long) { events += "screen-off" }
            })
            attach(app)
        }
    }

    @Test
    fun countsVisibleActivitiesAndDebouncesBackground() {
        val a = Robolectric.buildActivity(Activity::class.java).setup()
        val b = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(listOf("foreground"), events)

        a.pause().stop()
        idleMain(1_000)
        // With one activity stopped and the other still visible, no background is reported.
        assertEquals("b is still visible", listOf("foreground"), events)

        b.pause().stop()
        idleMain(699)
        b.restart()
        idleMain(1_000)
        // Restarting at 699 ms, inside the 700 ms window, cancels the pending background.
        assertEquals("a start within 700 ms keeps the app in the foreground", listOf("foreground"), events)

        b.pause().stop()
        idleMain(699)
        assertEquals(listOf("foreground"), events)
        idleMain(1)
        // The background fires only when the full 700 ms has passed: nothing at 699 ms, then the
        // event at 700.
        assertEquals(listOf("foreground", "background"), events)

        b.restart()
        assertEquals(listOf("foreground", "background", "foreground"), events)
    }

    @Test
    fun uiHiddenBackgroundsAtOnceWithoutASecondBackgroundFromTheDebounce() {
        // Hiding the UI before anything is in the foreground reports nothing.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertEquals("not in the foreground yet", emptyList<String>(), events)

        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // UI_HIDDEN reports the background at once, even though a debounce is already pending.
        assertEquals(listOf("foreground", "background"), events)
        idleMain(1_000)
        // The pending debounce does not report a second background.
        assertEquals(listOf("foreground", "background"), events)
    }

    @Test
    fun screenOffIsSignalledWhateverTheForegroundState() {
        // Screen-off is signalled before any activity exists and again while in the foreground;
        // idleMain(0) lets each broadcast be delivered.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idleMain(0)
        Robolectric.buildActivity(Activity::class.java).setup()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idleMain(0)
        assertEquals(listOf("screen-off", "foreground", "screen-off"), events)
    }
}
