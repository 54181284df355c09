/*
 * Follows a recording delegate through the core plugin's lifecycle as the facade drives it. A
 * build with enabled = false only calls init, and each enable or disable then calls start or stop.
 * Core events reach the delegate only while the plugin is started. An activity coming to the
 * foreground brings wake, and pausing and stopping it brings sleep. The test ends by starting and
 * stopping fresh plugins back to back, to show that none of them keeps forwarding events.
 */
package ai.belmetor.library.core

import ai.belmetor.library.Belmetor
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.RecordingDelegate
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import ai.belmetor.testing.installPluginDelegate
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class CorePluginTest {
    @Test
    fun delegatesFollowThePluginLifecycleAndReceiveCoreEventsWhileStarted() {
        val delegate = RecordingDelegate()
        val calls = delegate.calls
        installPluginDelegate(delegate)
        val app = RuntimeEnvironment.getApplication()
        Belmetor.build(app, TOKEN, SECRET, enabled = false)
        assertEquals(listOf("init"), calls.toList())
        // Posted before any start, so it must not appear in the list.
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.CacheDumped)

        Belmetor.enable()
        Belmetor.disable()
        Belmetor.enable()
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.NetworkActivated)
        assertEquals(listOf("init", "start", "stop", "start", "event:${IBGSdkCoreEvent.NetworkActivated}"), calls.toList())
        calls.clear()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        awaitUntil(message = "wake") { "wake" in calls }
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.User.LoggedIn)
        // The short sleeps give a posted event time to be delivered before the next step changes
        // the plugin's state.
        Thread.sleep(2)
        activity.pause().stop()
        // Runs main-looper work queued for up to 700 ms ahead, and then the test polls for sleep.
        idleMain(700)
        awaitUntil(message = "sleep") { "sleep" in calls }

        Belmetor.disable()
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.User.LoggedOut)
        Thread.sleep(2)
        activity.restart()
        Thread.sleep(100)
        // After disable, the LoggedOut event and the activity restart add nothing, so stop is the
        // last entry. The event's entry uses its string form, not the Kotlin name of the object.
        assertEquals(listOf("wake", "event:BelmetorSdkCoreEvent.LoggedIn", "sleep", "stop"), calls.toList())

        calls.clear()
        // Each of the five plugins is stopped right after start, before the event is posted 50 ms
        // later.
        repeat(5) { CorePlugin().run { init(app); start(app); stop() } }
        Thread.sleep(50)
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.CacheDumped)
        assertFalse("a plugin stopped right after its start forwards nothing", calls.any { it.startsWith("event:") })
    }
}
