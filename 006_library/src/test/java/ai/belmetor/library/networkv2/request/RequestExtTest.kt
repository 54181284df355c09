/*
 * Checks two Request.Builder extensions. getTokenFromState picks the app token from a State, the
 * settings, or the token mapping config. updateDelayedReportedAt adds a timestamp parameter to bug
 * report requests and returns all other requests unchanged. The settings and the mapping config
 * are shared singletons, so each assertion depends on the values set just before it.
 */
package ai.belmetor.library.networkv2.request

import ai.belmetor.library.model.State
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.tokenmapping.TokenMappingServiceLocator
import ai.belmetor.stubs.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class RequestExtTest {
    private fun tokenFor(state: State?) = Request.Builder().endpoint("/bugs").getTokenFromState(state).build().appToken

    @Test
    fun theTokenIsTheStatesElseTheSettingsOrTheMappedOne() {
        SettingsManager.getInstance().appToken = "app"
        val mapping = TokenMappingServiceLocator.getTokenMappingConfigs()
        mapping.mappedAppToken = "mapped"
        // With mapping off, the settings token is used even though a mapped token is set.
        assertEquals("app", tokenFor(null))
        mapping.isTokenMappingEnabled = true
        assertEquals("mapped", tokenFor(null))
        // With a state given, the mapped token is not used: a state without its own token falls
        // back to the settings token.
        assertEquals("app", tokenFor(State()))
        assertEquals("own", tokenFor(State().apply { appToken = "own" }))
        // An empty mapped token counts as none, so the settings token is used despite mapping
        // being on.
        mapping.mappedAppToken = ""
        assertEquals("app", tokenFor(null))
    }

    @Test
    fun onlyBugReportsGetTheDelayTimestamp() {
        val report = Request.Builder().endpoint("/bugs").addParameter(RequestParameter("k", 1)).build().updateDelayedReportedAt()
        // The timestamp parameter is added after the existing ones, and the URL stays the same.
        assertEquals(listOf("k", "connection_delay_reported_at"), report.requestParameters.map { it.key })
        assertEquals(report.requestUrl, Request.Builder().endpoint("/bugs").build().requestUrl)
        val other = Request.Builder().endpoint("/first_seen").build()
        // For any endpoint other than /bugs, the very same instance is returned.
        assertSame(other, other.updateDelayedReportedAt())
    }
}
