package ai.belmetor.library.visualusersteps

import ai.belmetor.library.AppLaunchIDProvider
import ai.belmetor.library.Belmetor
import ai.belmetor.library.IssueType
import ai.belmetor.library.ReproConfigurations
import ai.belmetor.library.ReproMode
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.internal.storage.DiskUtils
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.library.util.threading.ReturnableSingleThreadExecutor
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.TypeModes
import ai.belmetor.testing.awaitUntil
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

class SearchActivity : Activity()
class ResultsActivity : Activity()

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class ReproStepsTest {
    @Test
    fun authorisedReproStepsOpenAScreenPerResumedActivityAndManualScreenshotsAreThrottled() {
        BackendStandIn.setLegacyFeatures("""{"manual_screenshot":true}""")
        var fetched = false
        // The subscription is made before build so the FeaturesFetched event cannot fire
        // unobserved.
        IBGCoreEventSubscriber.subscribe { if (it is IBGSdkCoreEvent.FeaturesFetched) fetched = true }
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        awaitUntil(message = "the features") { fetched }
        val proxy = CoreServiceLocator.getReproCompositeProxy()
        val steps = CoreServiceLocator.getReproStepsProxy()
        // isAuthorized is called before each fetch, and each step becomes "type screen"; screen
        // entries have a null type, so they print as "null SearchActivity".
        fun screens(): List<String> = proxy.isAuthorized().let { steps.fetch().map { "${it.stepType} ${it.screenName}" } }
        Robolectric.buildActivity(SearchActivity::class.java).setup()
        // No evaluation has authorised the proxy yet, so showing a screen records nothing.
        assertEquals(listOf<String>(), screens())

        val bugs = TypeModes(ReproProxyAuthID.Bugs, IssueType.Bug).withModes(ReproConfigurations.Builder().build())
        proxy.evaluate(bugs)
        Robolectric.buildActivity(SearchActivity::class.java).setup()
        val resultsScreen = Robolectric.buildActivity(ResultsActivity::class.java).setup()
        // Each activity brought up through setup adds two entries: a screen entry with a null
        // type, then ACTIVITY_RESUMED for the same screen.
        val results = listOf("null SearchActivity", "ACTIVITY_RESUMED SearchActivity", "null ResultsActivity", "ACTIVITY_RESUMED ResultsActivity")
        assertEquals(results, screens())
        val manual = CoreServiceLocator.getManualScreenshotCaptor()
        manual.duplicateCurrentParent()
        // The second capture, made right after the first, adds no entry; only one "null
        // ResultsActivity" follows.
        manual.duplicateCurrentParent()
        assertEquals(results + "null ResultsActivity", screens())
        // Waiting just over one second lets the next manual capture add a third screen entry.
        Thread.sleep(1_001)
        manual.duplicateCurrentParent()
        assertEquals(results + "null ResultsActivity" + "null ResultsActivity", screens())
        val dir = File(DiskUtils.getInstabugInternalDirectory(RuntimeEnvironment.getApplication()), "repro-screenshots/${AppLaunchIDProvider.spanId}")
        fun shots() = dir.list().orEmpty().sorted()
        // This keeps the last n screen entries (null type) as "screen screenshotId", where the id
        // reads "null" until its shot is taken.
        fun lastShots(n: Int) = steps.fetch().filter { it.stepType == null }.takeLast(n).map { "${it.screenName} ${it.screenshotId}" }
        // Screenshots are taken asynchronously, so the test waits until the last four screen
        // entries all carry an id.
        awaitUntil(message = "a screenshot per screen") { lastShots(4).none { it.endsWith("null") } }
        // Every file in the launch's screenshot directory matches exactly one step's screenshot
        // id, and the reverse holds too.
        assertEquals(shots(), steps.fetch().mapNotNull { it.screenshotId }.sorted())

        var finished = 0
        ReproStepsScreenshotEventBus.subscribe { if (it == ReproStepsScreenshotEventBus.SCREENSHOT_CAPTURING_FINISHED) finished++ }
        // Bug is switched to EnableWithNoScreenshots, so the screen recorded by the next pause and
        // resume gets no shot; the test counts finished-capture events to know it was handled.
        proxy.evaluate(bugs.withModes(ReproConfigurations.Builder().setIssueMode(IssueType.Bug, ReproMode.EnableWithNoScreenshots).build()))
        proxy.isAuthorized()
        resultsScreen.pause().resume()
        awaitUntil(message = "the unshot screen") { finished == 1 }
        proxy.evaluate(bugs.withModes(ReproConfigurations.Builder().build()))
        proxy.isAuthorized()
        // Screenshots are on again, so this new screen entry should get an id once its capture
        // completes.
        steps.duplicateCurrentParent()
        awaitUntil(message = "the next shot") { !lastShots(1).single().endsWith("null") }
        // After the no-screenshots step only one file remains in the directory, and it belongs to
        // this last entry.
        assertEquals(listOf("ResultsActivity null", "ResultsActivity ${shots().single()}"), lastShots(2))

        bugs.withModes(ReproConfigurations.Builder().setIssueMode(IssueType.All, ReproMode.Disable).build())
        proxy.evaluate(bugs)
        assertEquals(listOf<String>(), screens())
    }

    @Test
    fun eachReportTypeAuthorisesTheStepsByItsOwnModeUntilItsOwnModeRevokesThem() {
        val modes = ReproConfigurations.Builder().setIssueMode(IssueType.AllCrashes, ReproMode.Disable)
            .setIssueMode(IssueType.Bug, ReproMode.EnableWithNoScreenshots).build()
        val bugs = TypeModes(ReproProxyAuthID.Bugs, IssueType.Bug).withModes(modes)
        val replay = TypeModes(ReproProxyAuthID.SessionReplay, IssueType.SessionReplay).withModes(modes)
        val fatals = TypeModes(ReproProxyAuthID.Fatals, IssueType.Fatal).withModes(modes)
        // Unset SessionReplay keeps steps and screenshots on, crashes are off, and Bug keeps steps
        // without screenshots, giving the pairs (true,false), (true,true) and (false,false).
        assertEquals(listOf(true, false, true, true, false, false), listOf(bugs, replay, fatals).flatMap { listOf(it.isReproStepsEnabled, it.isReproScreenshotsEnabled) })

        // This proxy wraps a single captor whose cache directory runs on the ordered pool,
        // independent of any built SDK.
        val proxy = CompositeReproCapturingProxy(listOf(ReproStepsCapturingWrapper({ VisualUserStepsCaptor(null, ReproScreenshotsCacheDirectory(PoolProvider.orderedExecutor, { null }, { null }, AppLaunchIDProvider)) }, ReturnableSingleThreadExecutor("repro"))))
        fun authorisedAfter(type: TypeModes) = proxy.evaluate(type).let { proxy.isAuthorized() }
        val off = ReproConfigurations.Builder().setIssueMode(IssueType.All, ReproMode.Disable).build()
        // Fatals alone leave it off and bugs turn it on. Turning bugs off still leaves it on,
        // because replay's own mode still authorises it; it goes off only when replay is turned
        // off too.
        assertEquals(listOf(false, true, true, true, false), listOf(
            authorisedAfter(fatals), authorisedAfter(bugs), authorisedAfter(replay), authorisedAfter(bugs.withModes(off)), authorisedAfter(replay.withModes(off)),
        ))
    }
}
