/*
 * Integer codes for where a network log came from, numbered 0 to 5, with -1 for an unknown source.
 */
package ai.belmetor.library.networkinterception.model.map

/**
 * 네트워크 로그 소스 코드값입니다.
 */
object LogSource {
    const val LOG_SOURCE_WEB_VIEWS = 0
    const val LOG_SOURCE_OKHTTP = 1
    const val LOG_SOURCE_URL_CONNECTION = 2
    const val LOG_SOURCE_GRPC = 3
    const val LOG_SOURCE_CP = 4
    const val LOG_SOURCE_MANUAL = 5
    const val LOG_SOURCE_UNKNOWN = -1
}
