/*
 * Drives the push-token upload through SDK enable and disable cycles against the stubbed backend.
 * It checks four things. A token set while the SDK is disabled waits until enabling. A refused
 * upload leaves the sent flag false and is retried on the next enable. A token changed while
 * disabled is sent on enable. Setting a token that was already sent again sends nothing.
 */
package ai.belmetor.library.user.handlepushtoken

import ai.belmetor.library.Belmetor
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class PushTokenTest {
    @Test
    fun thePushTokenIsSentAndAnUnsentOneAgainAtTheNextStart() {
        BackendStandIn.setLegacyFeatures("{}")
        // The SDK is built disabled, so setting the first token must trigger no request.
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET, enabled = false)
        fun statuses(path: String) = BackendStandIn.requests().filter { it.path == "/api/sdk/v3/$path" }.map { it.status }
        fun sent() = BackendStandIn.legacyUploads("/api/sdk/v3/push_token").map { it.fields()["push_token"] }
        val settings = SettingsManager.getInstance()

        Belmetor.setPushNotificationToken("push-1")
        // A missing request cannot be polled for, so the test waits a fixed time before asserting
        // that nothing was sent.
        Thread.sleep(200)
        assertEquals(listOf<Int>(), statuses("push_token"))
        Belmetor.enable()
        awaitUntil(message = "the token sent at start") { sent() == listOf("push-1") && settings.isPushNotificationTokenSent }
        // The features request must have been made once and answered with 200.
        awaitUntil(message = "the features") { statuses("features") == listOf(200) }

        // This makes the next upload be refused, as the 429 in the status list below shows.
        BackendStandIn.rateLimitLegacyNext(1, 1)
        Belmetor.setPushNotificationToken("push-2")
        awaitUntil(message = "the refused send") { statuses("push_token") == listOf(200, 429) }
        Thread.sleep(200)
        // After the refused send, the sent flag must stay false.
        assertFalse(settings.isPushNotificationTokenSent)
        // A disable and enable cycle is enough to resend the unsent push-2.
        Belmetor.disable()
        Belmetor.enable()
        awaitUntil(message = "the token sent again") { sent() == listOf("push-1", "push-2") && settings.isPushNotificationTokenSent }

        Belmetor.disable()
        Belmetor.setPushNotificationToken("push-3")
        Belmetor.enable()
        awaitUntil(message = "the token changed while disabled") { sent() == listOf("push-1", "push-2", "push-3") && settings.isPushNotificationTokenSent }

        Belmetor.disable()
        Belmetor.setPushNotificationToken("push-3")
        Belmetor.enable()
        Thread.sleep(500)
        // Trace of the statuses: 200 for push-1, 429 for push-2, 200 for push-2 on retry, and 200
        // for push-3. Repeating push-3 adds nothing.
        assertEquals("a sent token is not sent again", listOf(200, 429, 200, 200), statuses("push_token"))
    }
}
