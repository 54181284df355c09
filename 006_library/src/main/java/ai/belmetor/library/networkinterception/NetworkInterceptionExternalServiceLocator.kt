/*
 * Forwards to NetworkInterceptionServiceLocator and exposes only the log processor, the OkHttp
 * delegate provider and the configuration provider. Each call returns what that locator holds, so
 * code in other packages shares the same lazily built graph.
 */
package ai.belmetor.library.networkinterception

import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.delegate.NetworkInterceptorDelegate
import ai.belmetor.library.networkinterception.di.NetworkInterceptionServiceLocator
import java.io.InputStream

/** What the interceptors outside this package (OkHttp, APM, web views) take from the interception graph. */
internal object NetworkInterceptionExternalServiceLocator {
    /**
     * JvmStatic lets Java interceptors call these as plain static methods rather than through
     * INSTANCE.
     */
    @JvmStatic
    fun getNetworkLogProcessor(): NetworkLogProcessor = NetworkInterceptionServiceLocator.getNetworkLogProcessor()

    @JvmStatic
    fun getOkHttpDelegateProvider(): Provider<NetworkInterceptorDelegate<InputStream, InputStream>?> =
        NetworkInterceptionServiceLocator.getOkHttpDelegateProvider()

    @JvmStatic
    fun getConfigurationProvider(): IBGNetworkInterceptionConfigurationProvider =
        NetworkInterceptionServiceLocator.getConfigurationProvider()
}
