package ai.belmetor.library.internal.crossplatform

import ai.belmetor.library.AppLaunchIDProvider
import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.internal.storage.DiskUtils
import ai.belmetor.library.screenshot.ScreenshotCaptor
import ai.belmetor.library.screenshot.instacapture.ScreenshotRequest
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.authoriseReproSteps
import ai.belmetor.testing.awaitUntil
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class InternalCoreTest {
    @Test
    fun aCrossPlatformHostReadsTheFetchedFeaturesHearsOfUpdatesAndCapturesScreenshotsItsOwnWay() {
        // The listeners fill these lists while the test thread reads them, hence synchronized
        // lists.
        val states = Collections.synchronizedList(mutableListOf<CoreFeaturesState>())
        val onUpdate = Collections.synchronizedList(mutableListOf<List<Any>>())
        InternalCore._setFeaturesStateListener { states += it }
        InternalCore._setOnFeaturesUpdatedListener {
            // The flag and the limit are read inside the callback, so the assertion proves both
            // are already updated when the callback runs.
            onUpdate += listOf(InternalCore._isFeatureEnabled(CoreFeature.W3C_ATTACHING_CAPTURED_HEADER), InternalCore.get_networkLogCharLimit())
        }
        BackendStandIn.setLegacyFeatures("""{"network_config":{"w3c_external_trace_id_enabled":1.0,"w3c_caught_header":true},"network_log_char_limit":321}""")
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        awaitUntil(message = "the features update") { onUpdate.isNotEmpty() }
        assertEquals(listOf(listOf(true, 321)), onUpdate)
        // Exactly one state is expected, so this fetch pushes a single state.
        assertEquals(listOf(CoreFeaturesState(true, false, true, 321)), states)
        val answers = LinkedBlockingQueue<Boolean>()
        // The callback form answers later, and the two answers are compared as a set so their
        // arrival order does not matter: the generated header is off because the payload never
        // sets it, and the external trace id is on from its 1.0 value.
        InternalCore._isFeatureEnabled(CoreFeature.W3C_ATTACHING_GENERATED_HEADER) { answers += it }
        InternalCore._isFeatureEnabled(CoreFeature.W3C_EXTERNAL_TRACE_ID) { answers += it }
        assertEquals(setOf(false, true), setOf(answers.poll(5, TimeUnit.SECONDS), answers.poll(5, TimeUnit.SECONDS)))

        val asked = Collections.synchronizedList(mutableListOf<Activity?>())
        // The captor records which activity it was asked for and answers with a 3x2 bitmap.
        InternalCore._setScreenshotCaptor(object : ScreenshotCaptor {
            override fun capture(request: ScreenshotRequest) {
                asked += request.activity.getValidatedActivity()
                request.listener.onCapturingSuccess(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888))
            }
        })
        authoriseReproSteps()
        CoreServiceLocator.getReproCompositeProxy().isAuthorized()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Repro screenshots are written in a folder named after the launch span id.
        val dir = File(DiskUtils.getInstabugInternalDirectory(activity), "repro-screenshots/${AppLaunchIDProvider.spanId}")
        // Polls for a file with content, not just any file, so the decode below reads written
        // bytes.
        awaitUntil(message = "the host's screenshot") { dir.listFiles().orEmpty().any { it.length() > 0 } }
        val written = BitmapFactory.decodeFile(dir.listFiles()!!.single().path)
        // single() proves one capture request, and the 3x2 decoded size proves the stored image is
        // the host's bitmap.
        assertEquals(listOf<Any?>(activity, 3, 2), listOf(asked.single(), written.width, written.height))
    }
}
