/*
 * Checks token mapping end to end against the stubbed backend. When the staged features response
 * turns mapping on, the SDK fetches a mapped token, publishes one change event, and sends that
 * token in push-token uploads instead of the application token. When mapping is switched off
 * through the features dispatcher, later uploads carry the application token again.
 */
package ai.belmetor.library.tokenmapping

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Collections

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class TokenMappingTest {
    @Test
    fun theMappedTokenIsFetchedWhileTheFeaturesTurnMappingOnAndTheSdkRequestsCarryIt() {
        // The polling checks below read this list while the bus may append to it from another
        // thread, so it uses a synchronized wrapper.
        val changes = Collections.synchronizedList(mutableListOf<Boolean>())
        // The test subscribes before the SDK is built, so the first mapped-token change cannot be
        // missed.
        MappedTokenChangedEventBus.subscribe { changes += it }
        // Both backend answers are staged before build, so the very first features and
        // mapped-token requests see them.
        BackendStandIn.setLegacyFeatures("""{"token_mapping":true}""")
        BackendStandIn.setMappedToken("mapped-1")
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        awaitUntil(message = "the mapped token") { TokenMappingServiceLocator.getTokenMappingConfigs().availableAppToken == "mapped-1" }
        // The test expects exactly one mapped-token request, because single throws on zero or
        // several. Its only query must be the application token.
        assertEquals("application_token=$TOKEN", BackendStandIn.requests().single { it.path == "/api/sdk/v3/mapped_token" }.query)
        awaitUntil(message = "the change event") { changes == listOf(true) }
        fun pushTokens() = BackendStandIn.legacyUploads("/api/sdk/v3/push_token").map { it.fields()["application_token"] }

        Belmetor.setPushNotificationToken("push-1")
        awaitUntil(message = "the push token") { pushTokens() == listOf("mapped-1") }

        CoreServiceLocator.getFeaturesResponseDispatcher().updateConfigs(JSONObject("""{"token_mapping":false}"""))
        Belmetor.setPushNotificationToken("push-2")
        // The upload list only grows. The first entry was sent while mapping was on, and the
        // second was sent after mapping was turned off.
        awaitUntil(message = "the push token with the app token") { pushTokens() == listOf("mapped-1", TOKEN) }
    }
}
