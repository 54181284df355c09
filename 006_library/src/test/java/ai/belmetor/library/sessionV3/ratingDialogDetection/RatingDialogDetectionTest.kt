/*
 * Checks rating dialog detection on v3 sessions. Opening an activity with the review screen's
 * class name, showing and hiding the keyboard on it and pausing it writes rating data onto the
 * current session's row. The custom rating manager is driven directly on a same-thread executor to
 * show how it merges its csr key, treats unparseable input and resets. Finally the session is
 * backgrounded and the uploaded rd object is compared with the stored data plus csr.
 */
package ai.belmetor.library.sessionV3.ratingDialogDetection

import ai.belmetor.library.Belmetor
import ai.belmetor.library.sessionV3.configurations.RatingDialogDetectionConfigurations
import ai.belmetor.library.sessionV3.di.SessionDependencies
import ai.belmetor.library.sessionV3.di.SessionServiceLocator
import ai.belmetor.library.sessionV3.manager.V3SessionManager
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import ai.belmetor.testing.mainDbRows
import android.app.Activity
import android.view.WindowInsets
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers.getField
import java.util.concurrent.Executor

/** Named as the Play in-app review's activity. */
class PlayCoreDialogWrapperActivity : Activity()

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class RatingDialogDetectionTest {
    @Test
    fun theReviewScreenWithItsKeyboardTimeAndTheCustomRatingAreKeptOnTheSessionAndSynced() {
        BackendStandIn.setLegacyFeatures("{}")
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        awaitUntil(message = "the features") { SettingsManager.getInstance().featuresCache != null }
        val main = Robolectric.buildActivity(Activity::class.java).setup()
        awaitUntil(message = "the session") { V3SessionManager.currentSession() != null }
        // Rating data column of the single v3 session row; it stays null until detection writes
        // it.
        fun ratingData() = mainDbRows("v3_sessions", "rating_data").single()[0]
        // Queues an empty task on the named ordered IO queue and waits for it, so every task
        // queued there before it has run.
        fun fence(key: String) = PoolProvider.submitOrderedIOTask(key) {}.get()

        // An end for the review screen with no matching start must leave the rating data null.
        SessionServiceLocator.ratingDialogDetector.onScreenEnded("PlayCoreDialogWrapperActivity")
        fence("RATING_DIALOG_EXECUTOR")
        SessionDependencies.executor.submit {}.get()
        assertEquals("an end with no start", null, ratingData())

        // Lower bound, in microseconds, for the screen timestamp checked below.
        val before = System.currentTimeMillis() * 1000
        val review = Robolectric.buildActivity(PlayCoreDialogWrapperActivity::class.java).setup()
        val decor = review.get().window.decorView
        // Reads the decor view's insets listener by reflection; dispatching insets before it is
        // set would have no effect.
        awaitUntil(message = "the keyboard listener") { getField<Any?>(decor, "mListenerInfo")?.let { getField<Any?>(it, "mOnApplyWindowInsetsListener") } != null }
        // The keyboard is shown and then hidden at least 30 ms later, so kdmus must be at least
        // 30,000 microseconds and no more than dmus.
        decor.dispatchApplyWindowInsets(WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build())
        Thread.sleep(30)
        decor.dispatchApplyWindowInsets(WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), false).build())
        fence("KeyboardListener")
        review.pause()
        awaitUntil(message = "the rating data") { ratingData() != null }
        val rd = JSONObject(ratingData()!!)
        assertTrue(rd.toString(), rd.getLong("etmus") in before..System.currentTimeMillis() * 1000)
        assertTrue(rd.toString(), rd.getLong("kdmus") in 30_000..rd.getLong("dmus"))

        // Executor(Runnable::run) runs each task on the calling thread, so every call's effect
        // shows at once.
        val custom = CustomRatingDialogManager(SessionServiceLocator.getDataProvider(), RatingDialogDetectionConfigurations, SessionDependencies.configurations, Executor(Runnable::run))
        // Scheduled at 1,000,000. A read at 6,000,000, which is 5,000,000 later, gives csr 1, and
        // a read one microsecond later gives csr 2 while keeping the existing keys. Non-JSON input
        // comes back unchanged.
        custom.scheduleCustomTimestamp(1_000_000)
        assertEquals("""{"csr":1}""", custom.getRatingDataJson(6_000_000, null))
        assertEquals("""{"dmus":5,"csr":2}""", custom.getRatingDataJson(6_000_001, """{"dmus":5}"""))
        assertEquals("not json", custom.getRatingDataJson(1, "not json"))
        // After reset, no csr key is added.
        custom.reset()
        assertEquals("{}", custom.getRatingDataJson(1, "{}"))

        // Marks a custom dialog on the live session, so the uploaded rd should gain csr 1 on top
        // of the detected data.
        Belmetor.onCustomRatingDialogShown()
        review.stop().destroy()
        main.pause().stop()
        idleMain(700)
        awaitUntil(message = "the sync") { BackendStandIn.legacyUploads("/api/sdk/v3/sessions").isNotEmpty() }
        val sent = JSONArray(BackendStandIn.legacyUploads("/api/sdk/v3/sessions").single().fields()["sessions"]).getJSONObject(0)
        assertEquals(rd.put("csr", 1).toString(), sent.getJSONObject("rd").toString())
    }
}
