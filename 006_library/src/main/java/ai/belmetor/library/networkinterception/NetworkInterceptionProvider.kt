package ai.belmetor.library.networkinterception

import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.sanitization.ClientIdFilterSanitizer
import ai.belmetor.library.sanitize.Sanitizer

/** Pieces of the interception graph that features keeping network logs reuse. */
internal object NetworkInterceptionProvider {
    /** Drops the logs a receiver does not keep (gRPC clients). */
    @JvmStatic
    fun sanitizer(): Sanitizer<NetworkLogModel?> = ClientIdFilterSanitizer()
}
