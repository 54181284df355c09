package ai.belmetor.library.screenshot.analytics

import ai.belmetor.library.map.Mapper
import org.json.JSONObject

/**
 * A mapper class that converts a [ScreenshotAnalytics] object into a [JSONObject].
 */
class ScreenShotAnalyticsMapper : Mapper<ScreenshotAnalytics, JSONObject> {

    override fun map(from: ScreenshotAnalytics): JSONObject {
        // Example: 3 captures, 1 drop and two 581 errors give {"stc":3,"sdc":1,"e":{"581":2}}.
        return JSONObject().apply {
            put(screenShotCaptureCount, from.screenShotCaptureCount)
            put(screenShotDroppedCount, from.screenShotDroppedCount)

            val capturedErrorCodesJson = JSONObject()
            for ((errorCode, count) in from.capturedErrorCodes) {
                capturedErrorCodesJson.put(errorCode, count)
            }
            // An empty error map still yields "e":{} rather than omitting the key.
            put(capturedErrorCodes, capturedErrorCodesJson)
        }
    }

    companion object {
        /**
         * Key for mapping the count of successfully captured screenshots in the JSON object.
         */
        const val screenShotCaptureCount: String = "stc"

        /**
         * Key for mapping the count of dropped captured screenshots in the JSON object.
         */
        const val screenShotDroppedCount: String = "sdc"

        /**
         * Key for mapping the captured error codes and their counts in the JSON object.
         */
        const val capturedErrorCodes: String = "e"
    }
}
