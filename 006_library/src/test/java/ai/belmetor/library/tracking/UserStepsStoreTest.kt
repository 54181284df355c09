/*
 * Checks the user-step store's size limit two ways. The first test goes through the SDK logger
 * after a real activity has logged its own lifecycle steps. The second uses a bare store built
 * with a LimitConstraintsApplierImpl. Both show that the newest 100 steps are kept, with the
 * oldest dropped first. The second test also shows that a trimming percentage of 0.5 in
 * per-session settings halves that limit.
 */
package ai.belmetor.library.tracking

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.model.UserStep
import ai.belmetor.library.performanceclassification.DevicePerformanceClassHelper
import ai.belmetor.library.settings.PerSessionSettings
import ai.belmetor.library.util.LimitConstraintsApplierImpl
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

class CatalogActivity : Activity()

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class UserStepsStoreTest {
    @Test
    fun stepsLoggedThroughThePublicLoggerAreKeptUpToTheLimitNewestFirstOut() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        Robolectric.buildActivity(CatalogActivity::class.java).setup()
        val steps = { CoreServiceLocator.getUserStepsStore().getUserSteps() }
        // Setting up the activity produces three lifecycle steps; the test waits for them before
        // logging.
        awaitUntil(message = "the activity's steps") { steps().size == 3 }

        val logger = CoreServiceLocator.getUserStepsLogger()
        // With the 3 activity steps, 105 taps (timestamps 1001 to 1105) give 108 steps. The oldest
        // 8, namely the 3 activity steps and Items 1 to 5, are dropped, leaving Items 6 to 105.
        for (i in 1..105) logger.logStep(1_000L + i, "TAP", "tapped", "Item $i", "com.shop.widgets.ProductCardView\$Holder")
        awaitUntil(message = "the last tap") { steps().lastOrNull()?.args?.label == "Item 105" }

        assertEquals((6..105).map { "Item $it" }, steps().map { it.args!!.label })
        val last = steps().last()
        // The view type is cut to its first 30 characters. The screen name comes from the current
        // activity, not from any logger argument.
        assertEquals(listOf<Any?>(1_105L, "TAP", "com.shop.widgets.ProductCardVi", CatalogActivity::class.java.name),
            listOf(last.timeStamp, last.type, last.args!!.viewType, last.args!!.screenName))
        assertEquals("Tap on com.shop.widgets.ProductCardVi \"Item 105\" in ${CatalogActivity::class.java.name}", last.message)
    }

    @Test
    fun theStoreDropsTheOldestStepsDownToTheLimitTheDevicePerformanceClassTrims() {
        val store = UserStepsStore(limitsApplier = LimitConstraintsApplierImpl(DevicePerformanceClassHelper()))
        // Each step is added by invoking the store directly.
        fun add(range: IntRange) = range.forEach { store(UserStep().apply { message = "$it" }) }
        add(1..105)
        // After 105 adds, the newest 100 remain: 6 to 105.
        assertEquals((6..105).map(Int::toString), store.getUserSteps().map { it.message })
        try {
            PerSessionSettings.getInstance().setTrimmingPercentage(0.5f)
            add(106..106)
            // At 0.5, adding step 106 trims the store to 50 steps, 57 to 106, so the limit becomes
            // 100 × 0.5.
            assertEquals((57..106).map(Int::toString), store.getUserSteps().map { it.message })
        } finally {
            // PerSessionSettings is a shared singleton, so the percentage is restored to 1 even if
            // an assertion fails.
            PerSessionSettings.getInstance().setTrimmingPercentage(1f)
        }
    }
}
