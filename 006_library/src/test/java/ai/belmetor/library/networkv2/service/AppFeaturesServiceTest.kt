/*
 * Checks that the SDK's start fetches features from the backend, stores them in the settings
 * cache, applies their values to other configs and posts events. A second start sends the cached
 * etag, receives 304, and keeps the cache unchanged. The event subscriber is set up before the
 * build so the first events are caught.
 */
package ai.belmetor.library.networkv2.service

import ai.belmetor.library.Belmetor
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.featuresflags.di.FeaturesFlagServiceLocator
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Collections

// Features.Fetched is posted on the core event bus that CorePlugin subscribes to; CorePlugin has no delegate in the build yet.
@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class AppFeaturesServiceTest {
    @Test
    fun theStartFetchesFeaturesStoresTheirEtagAndA304KeepsThem() {
        val features = """{"ttl":60,"network_diagnostics_callback":false,"feature_flags":{"mode":2,"limit":7}}"""
        BackendStandIn.setLegacyFeatures(features)
        val events = Collections.synchronizedList(mutableListOf<IBGSdkCoreEvent>())
        // The list is synchronized because events may arrive from threads other than the test's
        // own.
        IBGCoreEventSubscriber.subscribe { events += it }
        fun fetches() = BackendStandIn.requests().filter { it.path == "/api/sdk/v3/features" }

        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        awaitUntil(message = "the features cache") { SettingsManager.getInstance().featuresCache != null }
        val cache = SettingsManager.getInstance().featuresCache!!
        assertEquals(60L, cache.ttl)
        assertEquals(listOf(200), fetches().map { it.status })
        // The token is the last query parameter, so all text after its key equals TOKEN.
        assertEquals(TOKEN, fetches()[0].query.substringAfter("application_token="))
        assertNull(fetches()[0].header("If-None-Match"))
        // network_diagnostics_callback false turns network diagnostics off.
        assertFalse(CoreServiceLocator.getNetworkDiagnosticsConfigurationProvider().getNetworkDiagnosticsEnabled())
        // The limit inside feature_flags becomes the feature flags store limit of 7.
        assertEquals(7, FeaturesFlagServiceLocator.getFeaturesFlagsConfigsProvider().storeLimit)
        assertEquals(features, (events.filterIsInstance<IBGSdkCoreEvent.FeaturesFetched>().single()).response)
        // The event is compared by identity, so it is a shared instance counted once per fetch.
        assertEquals(1, events.count { it === IBGSdkCoreEvent.Features.Fetched })

        // Disabling and enabling again starts a new fetch. The sleep is needed because a fetch
        // within 2 seconds of the previous one is dropped.
        Belmetor.disable()
        Thread.sleep(2_100) // the service drops a fetch within 2 s of the last
        Belmetor.enable()
        awaitUntil(message = "the second Features.Fetched") { events.count { it === IBGSdkCoreEvent.Features.Fetched } == 2 }
        assertEquals(listOf(200, 304), fetches().map { it.status })
        // The second request sends the stored etag, and the backend answers 304.
        assertEquals(cache.etag, fetches()[1].header("If-None-Match"))
        assertEquals(cache.toJson(), SettingsManager.getInstance().featuresCache!!.toJson())
        // A 304 posts Features.Fetched again but no new FeaturesFetched carrying a response body.
        assertEquals(1, events.count { it is IBGSdkCoreEvent.FeaturesFetched })
    }
}
