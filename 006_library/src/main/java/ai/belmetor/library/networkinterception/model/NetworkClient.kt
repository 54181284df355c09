/*
 * Integer constants for the client kinds a log can come from, grouped under a source-retention
 * annotation used to mark Int parameters and fields; the annotation is discarded at compile time.
 */
package ai.belmetor.library.networkinterception.model

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Identifies the network client a log was captured from.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class NetworkClient {
    companion object {
        const val OKHTTP = 0
        const val OkHTTP_GQL = 1
        const val URL_CONNECTION = 2
        const val GRPC = 3
        const val CP = 4
        const val CP_GQL = 5
        const val CP_GRPC = 6
        const val MANUAL = 7
        const val WEB_VIEW = 8
        const val WEB_VIEW_GQL = 9
    }
}
