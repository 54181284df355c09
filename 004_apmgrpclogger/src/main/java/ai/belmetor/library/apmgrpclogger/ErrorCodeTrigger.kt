/*
 * Source of a gRPC error; onClose treats BOTH like an unknown source.
 */
package ai.belmetor.library.apmgrpclogger

enum class ErrorCodeTrigger {
    SERVER,
    CLIENT,
    BOTH
}
