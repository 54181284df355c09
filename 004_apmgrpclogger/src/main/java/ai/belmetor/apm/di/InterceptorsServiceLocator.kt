/*
 * Keeps one lazily built ExcludedUrlSanitizer for gRPC logs. getGrpcSanitizer returns that same
 * instance on every call, including from Java via @JvmStatic.
 */
package ai.belmetor.apm.di

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.networkinterception.ExcludedUrlSanitizer
import ai.belmetor.library.sanitize.Sanitizer

/** The APM interceptors' sanitizers. */
object InterceptorsServiceLocator {
    private val grpcSanitizerInstance: Sanitizer<APMNetworkLog> by lazy { ExcludedUrlSanitizer() }

    @JvmStatic
    fun getGrpcSanitizer(): Sanitizer<APMNetworkLog> = grpcSanitizerInstance
}
