/*
 * Checks that feature states follow the backend's features answer and how the SDK's own enabled
 * state affects isFeatureEnabled. The first answer sets four states. A second answer, fetched
 * after disabling and enabling the SDK, changes only the features it names.
 */
package ai.belmetor.library.networkv2.service

import ai.belmetor.library.Belmetor
import ai.belmetor.library.BelmetorFeature
import ai.belmetor.library.Feature
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class FeatureStatesTest {
    @Test
    fun featureStatesFollowTheBackendsAnswer() {
        fun state(key: String) = InstabugCore.getFeatureState(key)
        // Values may be booleans or numbers: surveys 1.0 counts as enabled and replies 0 as
        // disabled.
        BackendStandIn.setLegacyFeatures("""{"bug_reporting":false,"encryption":true,"surveys":1.0,"replies":0}""")
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        // Listed in the order of the map below: encryption true, bug_reporting false, surveys 1.0,
        // replies 0.
        val answered = listOf(Feature.State.ENABLED, Feature.State.DISABLED, Feature.State.ENABLED, Feature.State.DISABLED)
        awaitUntil(message = "the answered states") {
            listOf(BelmetorFeature.ENCRYPTION, BelmetorFeature.BUG_REPORTING, BelmetorFeature.SURVEYS, BelmetorFeature.REPLIES).map(::state) == answered
        }
        assertTrue(InstabugCore.isFeatureEnabled(BelmetorFeature.ENCRYPTION))
        assertFalse(InstabugCore.isFeatureEnabled(BelmetorFeature.BUG_REPORTING))

        BackendStandIn.setLegacyFeatures("""{"bug_reporting":true,"encryption":false}""")
        Belmetor.disable()
        // While the SDK is disabled, isFeatureEnabled reports false even for a feature whose state
        // is enabled.
        assertFalse(InstabugCore.isFeatureEnabled(BelmetorFeature.SURVEYS))
        Thread.sleep(2_100) // the service drops a fetch within 2 s of the last
        Belmetor.enable()
        awaitUntil(message = "bug reporting on, encryption off") {
            state(BelmetorFeature.BUG_REPORTING) == Feature.State.ENABLED && state(BelmetorFeature.ENCRYPTION) == Feature.State.DISABLED
        }
        // surveys is missing from the second answer, so it keeps ENABLED from the first.
        assertEquals("a feature the answer leaves out keeps its state", Feature.State.ENABLED, state(BelmetorFeature.SURVEYS))
        assertTrue(InstabugCore.isFeatureEnabled(BelmetorFeature.SURVEYS))
    }
}
