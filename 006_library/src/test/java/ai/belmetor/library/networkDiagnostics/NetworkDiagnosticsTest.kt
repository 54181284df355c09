package ai.belmetor.library.networkDiagnostics

import ai.belmetor.library.Belmetor
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.networkDiagnostics.configuration.ConfigurationResponseHandler
import ai.belmetor.library.networkDiagnostics.model.DiagnosticsCounters
import ai.belmetor.library.networkDiagnostics.model.NetworkDiagnosticsSerializer
import ai.belmetor.library.networkDiagnostics.model.NetworkDiagnosticsWrapper
import ai.belmetor.library.util.DateProvider
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import android.app.Activity
import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class NetworkDiagnosticsTest {
    @Test
    fun requestOutcomesAreCountedPerDayAndReportedToTheHostCallback() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("instabug", Context.MODE_PRIVATE)
        // An empty task on the same ordered key completes only after all diagnostics work queued
        // before it.
        fun settled() = PoolProvider.orderedExecutor.submit("NetworkDiagnostics") {}.get()
        fun stored() = prefs.getString("network_diagnostics_wrapper", null)?.let(NetworkDiagnosticsSerializer::deserialize)
        val today = DateProvider.currentDate()
        val yesterday = Date(System.currentTimeMillis() - 86_400_000L)
        // An earlier launch stored that day's counters; the backend turns diagnostics on.
        val previousDay = DiagnosticsCounters(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(yesterday), 1, 4)
        prefs.edit().putString("network_diagnostics_wrapper",
            NetworkDiagnosticsSerializer.serialize(NetworkDiagnosticsWrapper(previousDay, DiagnosticsCounters()))).commit()
        BackendStandIn.setLegacyFeatures("""{"network_diagnostics_callback":true}""")
        Belmetor.build(app, TOKEN, SECRET)
        val reports = mutableListOf<List<Any>>()
        Belmetor.setNetworkDiagnosticsCallback { date, total, failed -> reports += listOf(date, total, failed) }
        awaitUntil(message = "the features") { CoreServiceLocator.getNetworkDiagnosticsConfigurationProvider().getNetworkDiagnosticsEnabled() }
        Robolectric.buildActivity(Activity::class.java).setup()
        awaitUntil(message = "the report") { reports.isNotEmpty() }
        // Setting the callback again after the report must not deliver the same day a second time.
        Belmetor.setNetworkDiagnosticsCallback { date, total, failed -> reports += listOf(date, total, failed) }
        idleMain(0)
        // Stored dates use yyyy-MM-dd, but the callback gets dd-MM-yyyy.
        assertEquals(listOf(listOf(SimpleDateFormat("dd-MM-yyyy", Locale.US).format(yesterday), 5, 4)), reports)

        val manager = CoreServiceLocator.getNetworkDiagnosticsManager()
        manager.onSessionStart()
        manager.onRequestSucceeded()
        // Five outcomes trigger a dump, so one success and four failures are stored without a
        // session end.
        repeat(4) { manager.onRequestFailed() }
        settled()
        assertEquals(DiagnosticsCounters(today, 1, 4), stored()!!.counters)

        // A sixth outcome stays in memory until the session-end event below.
        manager.onRequestFailed()
        settled()
        ShadowLog.clear()
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.V3Session.V3SessionFinished)
        settled()
        // Session end stores 1 and 5, and the summary keeps yesterday's date with its counts
        // zeroed because that day was already reported.
        assertEquals(NetworkDiagnosticsWrapper(DiagnosticsCounters(today, 1, 5), previousDay.copy(succeededRequests = 0, failedRequests = 0)), stored())
        // The log was cleared just before the event, so only this session end is counted.
        assertEquals("one dump per session end", 1, ShadowLog.getLogs().count { it.msg.startsWith("Session ended") })

        // An empty features response turns diagnostics off, which removes the stored wrapper.
        ConfigurationResponseHandler().handleResponse(JSONObject("{}"))
        settled()
        assertNull(stored())
        manager.onSessionStart()
        repeat(5) { manager.onRequestFailed() }
        settled()
        // While diagnostics are off, even five failures, enough for a dump, store nothing.
        assertNull(stored())
    }
}
