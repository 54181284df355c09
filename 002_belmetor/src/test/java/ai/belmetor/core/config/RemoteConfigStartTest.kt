package ai.belmetor.core.config

import ai.belmetor.library.Belmetor
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.PhoenixProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(HostRunner::class)
@Config(application = PhoenixProcess::class)
class RemoteConfigStartTest {
    @Test
    fun explore() {
        val app = RuntimeEnvironment.getApplication()
        BackendStandIn.setFeatures("""{"ttl": 1000, "x": 1}""")
        Belmetor.build(app, TOKEN, SECRET)
        awaitUntil { BackendStandIn.requests().any { it.path.endsWith("features") } }
        val act = Robolectric.buildActivity(Activity::class.java).setup()
        idleMain(100)
        act.pause().stop()
        idleMain(800)
        idleMain(31_000)
        try { awaitUntil { BackendStandIn.envelopes("/api/sdk/v4/session_end").isNotEmpty() } } catch (e: Throwable) { println("NOENV") }
        println("REQ " + BackendStandIn.requests())
        BackendStandIn.envelopes("/api/sdk/v4/session_end").forEach { e -> println("ENV " + e.headers); e.items.forEach { println("ITEM " + it.type + " " + it.filename + " " + it.text()) } }
        ShadowLog.getLogs().forEach { println("LOG " + it.tag + " " + it.msg) }
    }
}
