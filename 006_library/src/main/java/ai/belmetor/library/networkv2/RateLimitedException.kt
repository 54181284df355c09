/*
 * An exception with request code 429 that carries the rate-limit period read from a JSON response
 * body.
 */
package ai.belmetor.library.networkv2

import org.json.JSONException
import org.json.JSONObject
import kotlin.jvm.Throws

internal data class RateLimitedException(val period: Int) : RequestException(
    requestCode = 429,
) {

    companion object {
        const val RATE_LIMIT_REACHED =
            "You've reached the maximum number of requests in %s. " +
                "You can read more about our rate limiting policy at this link: " +
                "https://docs.vendor.example/docs/rate-limits"

        @JvmStatic
        @Throws(JSONException::class)
        fun fromResponse(response: String?): RateLimitedException {
            // A null body or a missing "period" key gives 0, and a body that is not a JSON object
            // throws JSONException. For example, {"period":60} gives 60.
            val period = response?.let { JSONObject(it).optInt("period", 0) } ?: 0
            return RateLimitedException(period)
        }
    }
}
