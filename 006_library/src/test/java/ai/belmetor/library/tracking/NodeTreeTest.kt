/*
 * Tests the in-memory screen node tree and the fragment stage tracker directly, with no activity.
 * The first test builds a root holding two screen nodes and a compose child under one of them, and
 * shows which node ActiveNodeFinder reports as the current screen. The second test feeds stage bit
 * values to StageTracker for a fragment and a dialog fragment, checks which of them become repro
 * steps, and checks the cumulative stage masks.
 */
package ai.belmetor.library.tracking

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.authoriseReproSteps
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class NodeTreeTest {
    /**
     * A screen node gets a plain name plus a full name prefixed with "app.". The assertions show
     * that the finder reports a screen node by its full name and a compose node by its plain name.
     */
    private fun screen(id: Int, name: String) = DelegatingScreenNode(SimpleNode(id, name, "app.$name"), null)

    /**
     * The weak reference is empty, so this fragment node has no live fragment behind it.
     */
    private fun fragment(id: Int, name: String, parent: FragmentParent, dialog: Boolean = false) =
        FragmentNode(SimpleNode(id, name, "app.$name"), dialog, parent, WeakReference<Fragment>(null), null)

    @Test
    fun theCurrentScreenIsTheLastActivatedVisibleNodeAndActivatingANodeActivatesItsParent() {
        val root = NodeChildrenHolder()
        // A root with no children yields "NA".
        assertEquals("NA", ActiveNodeFinder.getScreenName(root))
        val main = screen(1, "Main").also(root::addChild)
        val settings = screen(2, "Settings").also(root::addChild)
        val home = ComposeNode.ComposeNodeFactory.create(3, "Home", main).also(main::addChild)
        // Activating the compose child also activates its parent, as the next assertion shows.
        home.activate()
        assertEquals(listOf(true, true), listOf(main.isActive, home.isActive))
        assertEquals("Home", ActiveNodeFinder.getScreenName(root))
        settings.activate()
        // Settings was activated after Main, so it becomes the current screen.
        assertEquals("app.Settings", ActiveNodeFinder.getScreenName(root))
        main.deactivate()
        home.deactivate()
        // Reactivating Home after both nodes were deactivated turns Main back on and makes Home
        // current again.
        home.activate()
        assertEquals(listOf(true, "Home"), listOf(main.isActive, ActiveNodeFinder.getScreenName(root)))
        // Home is removed from Main and cleaned, so activating it afterwards no longer makes it
        // the current screen. Main, activated after Settings, is reported by its full name.
        main.removeChild(home.id)
        home.clean()
        home.activate()
        assertEquals("app.Main", ActiveNodeFinder.getScreenName(root))
        // A fragment node whose weak reference is empty is never visible.
        assertEquals(false, fragment(4, "Gone", main).isVisible)
    }

    @Test
    fun eachFragmentStageIsAReproStepOnceUntilTheFragmentLeavesIt() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        authoriseReproSteps()
        val main = screen(1, "Main")
        val tabs = fragment(2, "Tabs", main)
        val promo = fragment(3, "Promo", tabs, dialog = true)
        // Trace of the stages: 1→ATTACHED, 2→VIEW_CREATED, 4→STARTED, 8→RESUMED. The repeated 8 is
        // dropped. Then 16→PAUSED, 8→RESUMED, 16→PAUSED, 32→STOPPED, 4→STARTED and 8→RESUMED each
        // add a step, because the fragment left the previous stage.
        listOf(1, 2, 4, 8, 8, 16, 8, 16, 32, 4, 8).forEach { StageTracker.trackStage(it, tabs, main) }
        // The dialog flag only changes the resumed step, to DIALOG_FRAGMENT_RESUMED. Stage 64
        // becomes FRAGMENT_DETACHED.
        listOf(1, 4, 8, 16, 32, 64).forEach { StageTracker.trackStage(it, promo, tabs) }
        // Tabs is already resumed here, so this 8 adds no step, and the expected list ends with a
        // single RESUMED.
        StageTracker.trackStage(8, tabs, main)

        val steps = CoreServiceLocator.getReproCompositeProxy().isAuthorized().let { CoreServiceLocator.getReproStepsProxy().fetch() }
        assertEquals(
            listOf("ATTACHED", "VIEW_CREATED", "STARTED", "RESUMED", "PAUSED", "RESUMED", "PAUSED", "STOPPED", "STARTED", "RESUMED").map { "FRAGMENT_$it Tabs" } +
                listOf("FRAGMENT_ATTACHED", "FRAGMENT_STARTED", "DIALOG_FRAGMENT_RESUMED", "FRAGMENT_PAUSED", "FRAGMENT_STOPPED", "FRAGMENT_DETACHED").map { "$it Promo" },
            steps.filter { it.stepType != null }.map { "${it.stepType} ${it.screenName}" },
        )
        // Pre-resume of 8 ORs 1|2|4|8 to get 15, and pre-resume of 0 gives all eight low bits.
        // Post-pause of 64 ORs 16|32|64 to get 0x70, and post-pause of 0x80 gives 16 through 128,
        // which is 0xF0. Post-pause of 1 returns 1.
        assertEquals(listOf(15, 0xFF, 0b0111_0000, 0xF0, 1), listOf(
            ReproFeatures.toPreResumeCumulative(8), ReproFeatures.toPreResumeCumulative(0),
            ReproFeatures.toPostPauseCumulative(64), ReproFeatures.toPostPauseCumulative(0x80), ReproFeatures.toPostPauseCumulative(1),
        ))
    }
}
