/*
 * Checks fragment tracking inside a real FragmentActivity. Adding a fragment makes it the current
 * screen, and adding a child fragment inside it makes the child current. Removing the parent hands
 * the current screen back to the activity. The test then compares three things: the FRAGMENT_ user
 * steps, the first step's message, and the FRAGMENT_ repro steps, which must list the same events
 * in the same order.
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
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * These are empty host and fragment classes; tracking reports them by their class names.
 */
class ShopActivity : FragmentActivity()
class CartFragment : Fragment()
class CouponFragment : Fragment()

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class FragmentTrackingTest {
    @Test
    fun aResumedFragmentIsTheCurrentScreenUntilItIsRemovedAndEachOfItsEventsIsAUserStep() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        authoriseReproSteps()
        val shop = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        assertEquals(ShopActivity::class.java.name, InstabugCore.getCurrentView())
        // Lets pending main-thread work run before the next fragment transaction.
        idleMain(100)

        val cart = CartFragment()
        shop.supportFragmentManager.beginTransaction().add(cart, "cart").commitNow()
        assertEquals(CartFragment::class.java.name, InstabugCore.getCurrentView())
        idleMain(100)
        // The coupon is a child of the cart, so it lives in the cart's own fragment manager.
        cart.childFragmentManager.beginTransaction().add(CouponFragment(), "coupon").commitNow()
        assertEquals(CouponFragment::class.java.name, InstabugCore.getCurrentView())
        // Removing the cart also tears down its child coupon, which is why the coupon's steps
        // appear in the teardown.
        shop.supportFragmentManager.beginTransaction().remove(cart).commitNow()
        assertEquals(ShopActivity::class.java.name, InstabugCore.getCurrentView())

        val steps = { CoreServiceLocator.getUserStepsStore().getUserSteps().filter { it.type!!.startsWith("FRAGMENT_") } }
        // Steps may not be stored yet when commitNow returns, so the test polls until both detach
        // steps, for the coupon and the cart, are present.
        awaitUntil(message = "the cart's detach step") { steps().count { it.type == "FRAGMENT_DETACHED" } == 2 }
        val cartName = CartFragment::class.java.simpleName
        val couponName = CouponFragment::class.java.simpleName
        // Expected order: the cart attaches, starts and resumes, then the coupon does the same. On
        // removal, pause and stop each run child first, then parent. Finally the coupon detaches,
        // then the cart.
        assertEquals(
            listOf("ATTACHED", "STARTED", "RESUMED").map { "$it $cartName" } + listOf("ATTACHED", "STARTED", "RESUMED").map { "$it $couponName" } +
                listOf("PAUSED", "STOPPED").flatMap { listOf("$it $couponName", "$it $cartName") } + "DETACHED $couponName" + "DETACHED $cartName",
            steps().map { "${it.type!!.removePrefix("FRAGMENT_")} ${it.args!!.label!!.substringAfterLast('.')}" },
        )
        // The first step's message names the fragment and its host activity by their full class
        // names.
        assertEquals("${CartFragment::class.java.name} was attached in ${ShopActivity::class.java.name}", steps().first().message)
        val repro = CoreServiceLocator.getReproCompositeProxy().isAuthorized().let { CoreServiceLocator.getReproStepsProxy().fetch() }
        // Repro steps keep the FRAGMENT_ prefix and carry the name in screenName, while user steps
        // carry it in args.label.
        assertEquals(steps().map { "${it.type} ${it.args!!.label!!.substringAfterLast('.')}" },
            repro.filter { it.stepType.orEmpty().startsWith("FRAGMENT_") }.map { "${it.stepType} ${it.screenName}" })
    }
}
