/*
 * Checks the screenshot path without starting the SDK. It covers ScreenshotLogRecorder's drop and
 * save order against a blocking store, DuplicateFrameSanitizer's Hamming rule on injected hashes,
 * and the bitmap pipeline and WebP compressor under several config values. JUnit creates a new
 * instance for each test, so each test has its own SessionReplayConfig.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.LogProcessor
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.sessionreplay.bitmap.WebpBitmapCompressor
import ai.belmetor.library.sessionreplay.bitmap.operations.GrayscaleOperation
import ai.belmetor.library.sessionreplay.bitmap.operations.MinSizeDownscaler
import ai.belmetor.library.sessionreplay.bitmap.processor.BitmapPipeline
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfig
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import ai.belmetor.library.sessionreplay.model.ScreenshotLog
import ai.belmetor.library.sessionreplay.recorder.ScreenshotLogRecorder
import ai.belmetor.library.settings.PerSessionSettings
import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionReplayScreenshotRulesTest {
    private val config = SessionReplayConfig()

    private fun bitmap(w: Int = 4, h: Int = 4, color: Int = Color.RED) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun log(source: Int, bitmap: Bitmap? = bitmap(), secure: Boolean = false, at: Long = 1) = ScreenshotLog.Builder().setFullScreenName("a.Main")
        .setViewOrientation("portrait").setTimestamp(at).setSource(source).setBitmap(bitmap).setScreenSecure(secure).build()!!

    @Test
    fun periodicAndInteractionFramesWaitForTheNextOneAreDroppedBeforeANavigationFrameWithin500MsAndSavedOnce() {
        val saved = Collections.synchronizedList(mutableListOf<Long>())
        val (saving, release) = CountDownLatch(1) to CountDownLatch(1)
        val store = object : LogStore {
            // The timestamp is recorded first. If that makes two entries, the save signals and
            // blocks until released, so close() runs while a save is in progress.
            override fun saveScreenshotAsync(operation: ScreenshotFileOperation) = saveScreenshot(operation).also { if (saved.size == 2) saving.countDown().also { release.await() } }
            override fun saveScreenshot(operation: ScreenshotFileOperation) = 1.also { saved += operation.screenshot.timestamp }
        }
        val recorder = ScreenshotLogRecorder(config, SessionReplayServiceLocator.createCapturingHandler(), { _, _ -> }, store,
            object : Sanitizer<ScreenshotLog> { override fun sanitize(item: ScreenshotLog) = item }, { it }, PerSessionSettings.getInstance())
        // Traced by source: the frame at 1000 is dropped because a source 1 frame follows 500 ms
        // later. The frame at 2000 is saved because the next source 1 frame comes 501 ms later.
        // The frame at 2501 is saved once despite close().
        recorder.receive(log(2, at = 1000))
        recorder.receive(log(1, at = 1500))
        recorder.receive(log(3, at = 2000))
        val navigation = thread { recorder.receive(log(1, at = 2501)) }
        saving.await()
        recorder.close()
        release.countDown()
        navigation.join()
        assertEquals(listOf(1500L, 2000L, 2501L), saved)
    }

    @Test
    fun framesWithinTheHammingThresholdOfTheLastKeptComparableFrameAreDropped() {
        config.applyConfigs("""{"session_replay":{"duplicates_hamming_distance":1}}""")
        val hashes = mutableMapOf<Bitmap, ByteArray>()
        // Each frame's one-byte hash is stored in the map just before sanitizing, and a bitmap
        // with no entry gets null.
        val sanitizer = DuplicateFrameSanitizer(config) { hashes[it] }
        fun kept(source: Int, hash: Int) = sanitizer.sanitize(log(source).also { hashes[it.bitmap!!] = byteArrayOf(hash.toByte()) }) != null
        // With threshold 1, each hash is compared with the last kept one. 0 is kept. 1 is one bit
        // away and dropped. 0b11 is two bits away and kept. 0b111 is one bit away and dropped.
        // 0b1111 is two bits away and kept. 0xFF is kept. 0xFE is one bit from 0xFF and dropped. 0
        // is eight bits away and kept.
        assertEquals(listOf(true, false, true, false, true, true, false, true),
            listOf(kept(2, 0), kept(2, 0b1), kept(3, 0b11), kept(2, 0b111), kept(2, 0b1111), kept(1, 0xFF), kept(3, 0xFE), kept(3, 0)))
        // A frame without a hash is kept. A null bitmap is dropped for source 2 but kept for
        // source 1 or when the screen is secure.
        assertEquals(listOf(true, false, true, true), listOf(sanitizer.sanitize(log(2)), sanitizer.sanitize(log(2, null)),
            sanitizer.sanitize(log(1, null)), sanitizer.sanitize(log(2, null, secure = true))).map { it != null })
        config.applyConfigs("""{"session_replay":{"duplicates_hamming_distance":1,"screenshots_dhash_enabled":false}}""")
        assertEquals(true, kept(2, 0))
    }

    @Test
    fun screenshotsAreDownscaledGrayedOnlyWhenTheBackendAllowsAndCompressedAtTheQualitysRate() {
        val processor = SessionReplayBitmapProcessor(BitmapPipeline(listOf(MinSizeDownscaler(), GrayscaleOperation(config))))
        fun processed(w: Int, h: Int) = processor.process(log(2, bitmap(w, h))).bitmap!!.let { listOf(it.width, it.height, it.getPixel(0, 0)) }
        // 1280×720 becomes 853×480 (1280·480/720 = 853.3), 300×200 is unchanged, and the pixels
        // stay red.
        assertEquals(listOf(listOf(853, 480, Color.RED), listOf(300, 200, Color.RED)), listOf(processed(1280, 720), processed(300, 200)))
        config.setStepsMode(2)
        config.applyConfigs("""{"session_replay":{"screenshots_gray_scale":false}}""")
        assertEquals(Color.RED, processed(10, 10)[2])
        // A pipeline step that throws gives a null bitmap instead of a propagated error.
        assertNull(SessionReplayBitmapProcessor(BitmapPipeline(listOf(MinSizeDownscaler(), LogProcessor { error("out of memory") }))).process(log(2)).bitmap)

        // Opaque random pixels compress poorly, so the size follows the quality setting. Mode 1
        // yields over 1.2 times the mode 0 size, and mode 2 matches mode 0.
        val noise = Bitmap.createBitmap(IntArray(200 * 200) { Random(it).nextInt() or (0xFF shl 24) }, 200, 200, Bitmap.Config.ARGB_8888)
        fun webp(mode: Int) = ByteArrayOutputStream().also { config.setStepsMode(mode); WebpBitmapCompressor(config).compress(noise, it) }.toByteArray()
        val (normal, high) = webp(0) to webp(1)
        assertEquals("RIFF WEBP", String(normal, 0, 4) + " " + String(normal, 8, 4))
        assertEquals(true, high.size > normal.size * 1.2)
        assertEquals(normal.size, webp(2).size)
    }
}
