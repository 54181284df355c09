/*
 * Supplies the app token attached to a request, or null.
 */
package ai.belmetor.library.networkv2.request

interface AppTokenProvider {
    fun getAppToken(): String?
}
