/*
 * Walks two activities through an interleaved lifecycle with Robolectric controllers. The current
 * screen must follow whichever activity resumed last, and the tracking delegate must hold that
 * same activity. Every lifecycle callback must become an ACTIVITY_ user step labelled with the
 * activity's full class name, in callback order, and the first step's message must read as a
 * creation.
 */
package ai.belmetor.library.tracking

import ai.belmetor.library.Belmetor
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

class InboxActivity : Activity()
class ComposeMailActivity : Activity()

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class ScreenTrackingTest {
    @Test
    fun theCurrentScreenFollowsTheResumedActivityAndEachLifecycleEventIsAUserStep() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        // Before any activity exists, the current view is "NA".
        assertEquals("NA", InstabugCore.getCurrentView())

        val inbox = Robolectric.buildActivity(InboxActivity::class.java).setup()
        assertEquals(InboxActivity::class.java.name, InstabugCore.getCurrentView())
        idleMain(100)
        // Inbox pauses before Compose is set up and stops only afterwards. This is the same order
        // as forward navigation, so Compose is current while Inbox is merely stopped.
        inbox.pause()
        val compose = Robolectric.buildActivity(ComposeMailActivity::class.java).setup()
        inbox.stop()
        assertEquals(ComposeMailActivity::class.java.name, InstabugCore.getCurrentView())
        assertSame(compose.get(), BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity())
        idleMain(100)
        // Going back: Compose pauses, Inbox restarts and resumes, and then Compose stops and is
        // destroyed, so Inbox becomes current again.
        compose.pause()
        inbox.restart().resume()
        compose.stop().destroy()
        assertEquals(InboxActivity::class.java.name, InstabugCore.getCurrentView())

        val steps = { CoreServiceLocator.getUserStepsStore().getUserSteps() }
        // Steps are stored asynchronously and the destroy step is the last one expected, so the
        // test waits for it before comparing the full list.
        awaitUntil(message = "the destroyed step") { steps().any { it.type == "ACTIVITY_DESTROYED" } }
        // The restart shows up only as STARTED and RESUMED for Inbox; no separate restart step is
        // expected.
        assertEquals(
            listOf("CREATED", "STARTED", "RESUMED", "PAUSED").map { "$it ${InboxActivity::class.java.name}" } +
                listOf("CREATED", "STARTED", "RESUMED").map { "$it ${ComposeMailActivity::class.java.name}" } +
                "STOPPED ${InboxActivity::class.java.name}" + "PAUSED ${ComposeMailActivity::class.java.name}" +
                listOf("STARTED", "RESUMED").map { "$it ${InboxActivity::class.java.name}" } +
                listOf("STOPPED", "DESTROYED").map { "$it ${ComposeMailActivity::class.java.name}" },
            steps().map { "${it.type!!.removePrefix("ACTIVITY_")} ${it.args!!.label}" },
        )
        // The first step's message reports the activity's creation by its full class name.
        assertEquals("${InboxActivity::class.java.name} was created", steps().first().message)
    }
}
