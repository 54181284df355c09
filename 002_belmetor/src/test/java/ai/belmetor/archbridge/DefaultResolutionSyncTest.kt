/*
 * Drives DefaultResolutionSync with a fake HTTP answer, a settable clock and a Random whose draw
 * is fixed per test. Each test sets the rollout share the server returns, runs sync() and checks
 * two files: the marker, which exists when the rollout applies, and the coin, which keeps the
 * drawn value between syncs.
 */
package ai.belmetor.archbridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class DefaultResolutionSyncTest {
    @get:Rule
    val dir = TemporaryFolder()

    private val marker by lazy { File(dir.root, "belmetor-arch/phoenix.arch") }
    private val coin by lazy { File(dir.root, "belmetor-arch/phoenix.rollout") }
    private var answer: () -> String? = { null }
    private var nowMs = 1_000_000L

    private fun sync(coinDraw: Double = Double.NaN) = DefaultResolutionSync(
        baseUrl = "https://api.sdk-vendor.example",
        appToken = "token",
        sdkVersion = "19.10.1",
        os = "android",
        markerFile = marker,
        coinFile = coin,
        random = object : Random() {
            // With no coinDraw given, any draw fails the test, so such a sync must decide from the
            // share or from the kept coin alone.
            override fun nextDouble(): Double = if (coinDraw.isNaN()) throw AssertionError("coin drawn") else coinDraw
        },
        httpGet = { _, _ -> answer() },
        now = { nowMs },
    )

    private fun enabled(p: Double) {
        answer = { """{"enabled": $p}""" }
    }

    @Test
    fun certainRolloutsDecideWithoutACoin() {
        val sync = sync()
        enabled(1.0)
        sync.sync()
        assertTrue(marker.exists())
        // The clock moves by the full 180 000 ms window, or the second sync would not apply.
        nowMs += 180_000
        enabled(0.0)
        sync.sync()
        assertFalse(marker.exists())
        assertFalse(coin.exists())
    }

    @Test
    fun theCoinIsDrawnOnceAndKept() {
        enabled(0.5)
        sync(coinDraw = 0.3).sync()
        assertTrue(marker.exists())
        assertEquals(0.3, coin.readText().toDouble(), 0.0)
        enabled(0.25)
        // No coin is drawn here; the kept 0.3 is compared with each new share, so 0.25 removes the
        // marker and 0.31 restores it.
        sync().sync()
        assertFalse("coin 0.3 is not under 0.25", marker.exists())
        enabled(0.31)
        sync().sync()
        assertTrue(marker.exists())

        // An unreadable coin file is drawn again: 0.7 is not under 0.5, so the marker goes and 0.7
        // is kept.
        coin.writeText("not a number")
        enabled(0.5)
        sync(coinDraw = 0.7).sync()
        assertFalse(marker.exists())
        assertEquals(0.7, coin.readText().toDouble(), 0.0)
    }

    @Test
    fun appliesAtMostOnceInThreeMinutes() {
        val sync = sync()
        enabled(1.0)
        sync.sync()
        enabled(0.0)
        // 179 999 ms is one short of the window, so the 0.0 answer is not applied yet.
        nowMs += 179_999
        sync.sync()
        assertTrue(marker.exists())
        nowMs += 1
        sync.sync()
        assertFalse(marker.exists())
    }

    @Test
    fun aFailedFetchKeepsTheMarkerAndDoesNotHoldOffTheNextSync() {
        marker.parentFile!!.mkdirs()
        marker.createNewFile()
        val sync = sync()
        // A null body, a non-JSON body and a thrown IOException each leave the marker alone, and
        // the next good answer applies at once with no clock move.
        for (failure in listOf<() -> String?>({ null }, { "<html>busy</html>" }, { throw IOException("reset") })) {
            answer = failure
            sync.sync()
            assertTrue(marker.exists())
        }
        enabled(0.0)
        sync.sync()
        assertFalse(marker.exists())
    }
}
