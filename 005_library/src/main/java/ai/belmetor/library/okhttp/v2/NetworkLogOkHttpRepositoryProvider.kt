package ai.belmetor.library.okhttp.v2

import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.okhttp.v2.di.ServiceLocator

/**
 * This provider provides the default [NetworkLogOkHttpRepository] implementation,
 * or null when OkHttp v2 interception is disabled.
 */
class NetworkLogOkHttpRepositoryProvider : Provider<NetworkLogOkHttpRepository?> {
    /**
     * The custom getter reads the flags again on every invoke, not once.
     */
    private val okHttpV2InterceptionEnabled
        get() = ServiceLocator.configurations.let { configurations ->
            configurations.isV2InterceptorEnabled(configurations.v2OkHttpInterceptorBEState)
        }

    /**
     * Null tells callers that OkHttp v2 interception is off.
     */
    override fun invoke(): NetworkLogOkHttpRepository? =
        if (okHttpV2InterceptionEnabled) {
            ServiceLocator.repository
        } else {
            null
        }
}
