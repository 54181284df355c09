/*
 * Builds, on first use, the APM OkHttp log repository and the W3C trace id factory. The repository
 * shares that factory with getW3CExternalTraceIdInfoFactory, so every caller of either getter sees
 * the same instances.
 */
package ai.belmetor.library.di

import ai.belmetor.apm.networkinterception.ExcludedUrlSanitizer
import ai.belmetor.library.apm_network_log_repository.NetworkLogRepository
import ai.belmetor.library.apm_network_log_repository.NetworkLogRepositoryImpl
import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import ai.belmetor.library.networkinterception.externaltrace.W3CExternalTraceIdInfoFactory
import ai.belmetor.library.networkinterception.externaltrace.W3CTraceParentProvider
import ai.belmetor.library.networkinterception.model.NetworkLogW3CExternalTraceIdInfo
import ai.belmetor.library.util.TimeUtils
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** The APM interceptors' shared objects. */
object ServiceLocator {
    /**
     * Kotlin's default lazy is synchronized, so only one repository is built even if threads race.
     * Building it also builds the factory.
     */
    private val networkLogRepositoryInstance: NetworkLogRepository by lazy {
        NetworkLogRepositoryImpl(ExcludedUrlSanitizer(), getW3CExternalTraceIdInfoFactory())
    }

    /**
     * Time is in whole seconds, truncated, so 12_345 ms gives 12. The random int runs from 1 to
     * Int.MAX_VALUE - 1, because nextInt's upper bound is exclusive.
     */
    private val w3cExternalTraceIdInfoFactory by lazy {
        W3CExternalTraceIdInfoFactory(
            NetworkInterceptionExternalServiceLocator.getConfigurationProvider(),
            W3CTraceParentProvider(
                Provider { TimeUnit.MILLISECONDS.toSeconds(TimeUtils.currentTimeMillis()) },
                Provider { Random.nextInt(1, Int.MAX_VALUE) },
            ),
        )
    }

    @JvmStatic
    fun getNetworkLogRepository(): NetworkLogRepository = networkLogRepositoryInstance

    /** The W3C `traceparent` rules of the APM logs, the same as the network interception's. */
    @JvmStatic
    internal fun getW3CExternalTraceIdInfoFactory(): ParameterizedFactory<Map<String, String>?, NetworkLogW3CExternalTraceIdInfo?> =
        w3cExternalTraceIdInfoFactory
}
