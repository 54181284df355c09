/*
 * Tests the core event bus and the generic event bus with their distinct and distinctBy operators.
 * The first test posts a fixed list of events, disposes one subscription and posts once more. It
 * then checks what the plain, distinct and by-type subscribers saw, and that the exceptions of a
 * throwing subscriber are stored as non-fatals. The second test uses fresh buses to show that
 * operator subscribers are independent of each other, that null events pass through, and that
 * subscribing the same subscriber twice yields one subscription.
 */
package ai.belmetor.library.core.eventbus

import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventBus
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent.Session
import ai.belmetor.library.core.eventbus.eventpublisher.Subscriber
import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus
import ai.belmetor.library.core.eventbus.instabugeventbus.operators.distinct
import ai.belmetor.library.core.eventbus.instabugeventbus.operators.distinctBy
import ai.belmetor.library.diagnostics.diagnostics_db.DiagnosticsDatabaseManager
import ai.belmetor.library.diagnostics.diagnostics_db.DiagnosticsDbHelper
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.diagnosticsRows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventBusTest {
    @Test
    fun coreEventsReachSubscribersUntilDisposedThroughTheOperatorsAndAThrowingSubscriberIsReported() {
        // A throwing subscriber is reported to the diagnostics database, so the database has to be
        // initialised before anything is posted.
        DiagnosticsDatabaseManager.init(DiagnosticsDbHelper(RuntimeEnvironment.getApplication()))
        val all = mutableListOf<IBGSdkCoreEvent>()
        val distinct = mutableListOf<IBGSdkCoreEvent>()
        val byType = mutableListOf<IBGSdkCoreEvent>()
        IBGCoreEventSubscriber.subscribe { throw IllegalStateException("subscriber failed") }
        val subscription = IBGCoreEventSubscriber.subscribe { all += it }
        IBGCoreEventBus.distinct().subscribe { distinct += it }
        IBGCoreEventBus.distinctBy { it.type }.subscribe { byType += it }

        val events = listOf(Session.SessionStarted, Session.SessionStarted, Session.SessionFinished, IBGSdkCoreEvent.CacheDumped, Session.SessionStarted)
        events.forEach(IBGCoreEventPublisher::post)
        subscription.dispose()
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.NetworkActivated)

        assertEquals(events, all)
        // distinct drops an event only when it equals the one just before it. The second
        // SessionStarted goes, but the later SessionStarted after CacheDumped stays.
        // NetworkActivated still arrives, because disposing the plain subscription does not touch
        // this one.
        assertEquals(events.drop(1) + IBGSdkCoreEvent.NetworkActivated, distinct)
        // SessionFinished is dropped as well, which shows that it shares its type with
        // SessionStarted. The final SessionStarted is kept because the type before it is
        // CacheDumped's.
        assertEquals(listOf(Session.SessionStarted, IBGSdkCoreEvent.CacheDumped, Session.SessionStarted, IBGSdkCoreEvent.NetworkActivated), byType)
        // Six occurrences: the throwing subscriber saw the five events plus NetworkActivated. The
        // set below shows that they all share one non_fatal row.
        awaitUntil(message = "the non-fatals stored") { diagnosticsRows("non_fatal_occurrence", "id").size == 6 }
        assertEquals(setOf(listOf(IllegalStateException::class.java.name, "subscriber failed")), diagnosticsRows("non_fatal", "exception_type", "message").toSet())
    }

    @Test
    fun operatorsKeepTheirOtherSubscribersAndPassNullsAndASubscriberIsRegisteredOnce() {
        val bus = InstabugEventBus<Int>()
        val a = mutableListOf<Int>()
        val b = mutableListOf<Int>()
        val nullable = mutableListOf<Int?>()
        val distinct = bus.distinct()
        val first = distinct.subscribe { a += it }
        distinct.subscribe { b += it }
        InstabugEventBus<Int?>().apply {
            // The nullable bus posts null, 1 and null. distinct passes all three because each
            // differs from the one before, and distinctBy on null-ness also passes all three, so
            // every value is recorded twice in a row.
            distinct().subscribe { nullable += it }
            distinctBy { it == null }.subscribe { nullable += it }
            listOf(null, 1, null).forEach(::post)
        }
        val once = mutableListOf<Int>()
        val twice = Subscriber<Int> { once += it }
        // The same instance subscribed twice returns the same subscription, so once receives each
        // post only one time.
        assertSame(bus.subscribe(twice), bus.subscribe(twice))

        listOf(1, 1, 2).forEach(bus::post)
        first.dispose()
        listOf(2, 3).forEach(bus::post)

        // Disposing first stops a after 1 and 2. b, on the same distinct bus, still receives 3,
        // while the second 2 is a repeat and reaches neither.
        assertEquals(listOf(1, 2), a)
        assertEquals(listOf(1, 1, 2, 2, 3), once)
        assertEquals(listOf(1, 2, 3), b)
        assertEquals(listOf(null, null, 1, 1, null, null), nullable)
    }
}
