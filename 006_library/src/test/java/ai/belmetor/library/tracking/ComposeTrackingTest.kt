/*
 * Drives the Compose lifecycle monitor by hand against a real activity. While a composition tied
 * to that activity is resumed, it must be the current screen. Once the composition is disposed,
 * the activity must be the current screen again. Each lifecycle call must also appear as a
 * COMPOSE_ repro step named after the composition.
 */
package ai.belmetor.library.tracking

import ai.belmetor.library.Belmetor
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.authoriseReproSteps
import ai.belmetor.testing.idleMain
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * This is an empty activity: its hash code and decor view anchor the composition under test.
 */
class ComposeHostActivity : Activity()

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class ComposeTrackingTest {
    @Test
    fun aResumedComposeScreenIsTheCurrentScreenAndItsLifecycleIsReproSteps() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        authoriseReproSteps()
        val activity = Robolectric.buildActivity(ComposeHostActivity::class.java).setup().get()
        idleMain(100)
        val monitor = BelmetorInternalTrackingDelegate.getInstance().composeLifeCycleMonitor

        // This composition gives a hash that differs from the live activity's and no view, so the
        // monitor returns null instead of creating a screen node.
        assertNull(monitor.onEnteringComposition(activity.hashCode() + 1, 7, "Orphan", null))
        // The !! fails the test outright if the monitor rejects the real activity's hash and view.
        val screen = monitor.onEnteringComposition(activity.hashCode(), 7, "CartScreen", activity.window.decorView)!!
        monitor.onOwnerStarted(screen)
        monitor.onOwnerResumed(screen)
        assertEquals("CartScreen", InstabugCore.getCurrentView())
        monitor.onOwnerPaused(screen)
        monitor.onOwnerStopped(screen)
        monitor.onExitingComposition(screen)
        // Exiting the composition hands the current screen back to the host activity, named by its
        // full class name.
        assertEquals(ComposeHostActivity::class.java.name, InstabugCore.getCurrentView())

        // The result of isAuthorized() is ignored by let, and fetch() supplies the list.
        val steps = CoreServiceLocator.getReproCompositeProxy().isAuthorized().let { CoreServiceLocator.getReproStepsProxy().fetch() }
        // onExitingComposition is recorded as COMPOSE_DISPOSED, and each step's screenName is the
        // composition name.
        assertEquals(
            listOf("STARTED", "RESUMED", "PAUSED", "STOPPED", "DISPOSED").map { "COMPOSE_$it CartScreen" },
            steps.filter { it.stepType.orEmpty().startsWith("COMPOSE_") }.map { "${it.stepType} ${it.screenName}" },
        )
    }
}
