/*
 * Integer ids for the stages of an OkHttp call, numbered 0 to 18 in lifecycle order. Each failure
 * id follows the stage it ends.
 */
package ai.belmetor.library.networkinterception.okhttp.model

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * SOURCE retention keeps the annotation out of compiled classes, so it only marks Int values in
 * source.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class OkHttpEventId {
    companion object {
        const val DNS_START = 0
        const val DNS_END = 1

        const val CONNECT_START = 2

        const val SECURE_CONNECT_START = 3
        const val SECURE_CONNECT_END = 4

        const val CONNECT_END = 5
        const val CONNECT_FAILED = 6

        const val REQUEST_HEADERS_START = 7
        const val REQUEST_HEADERS_END = 8

        const val REQUEST_BODY_START = 9
        const val REQUEST_BODY_END = 10
        const val REQUEST_FAILED = 11

        const val RESPONSE_HEADERS_START = 12
        const val RESPONSE_HEADERS_END = 13

        const val RESPONSE_BODY_START = 14
        const val RESPONSE_BODY_END = 15
        const val RESPONSE_FAILED = 16

        const val CALL_FAILED = 17
        const val CALL_END = 18
    }
}
