/*
 * Base exception holding a request code. toString adds ", message= …" only when the message is
 * non-empty.
 */
package ai.belmetor.library.networkv2

internal open class RequestException(val requestCode: Int, message: String = "") : Exception(message) {
    override fun toString(): String {
        return "RequestException(requestCode = $requestCode" +
            "${message.takeIf { !it.isNullOrEmpty() }?.let { ", message= $it" } ?: ""}) "
    }
}
