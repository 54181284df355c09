/*
 * Models one captured screen frame as a session log and serializes it into replay JSON under the
 * SCREENSHOT log type. Logs are created only through Builder. fromActivity seeds the screen name,
 * timestamp and orientation. Callers then add the source and flags, and build validates them
 * before creating the log. The bitmap can later be dropped to free memory, and srJsonRep keeps
 * working from the remaining fields.
 */
package ai.belmetor.library.sessionreplay.model

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.util.TimeUtils
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import org.json.JSONObject

internal class ScreenshotLog private constructor(
    bitmap: Bitmap?,
    val fileName: String,
    val screenName: String,
    val fullScreenName: String,
    val isScreenSecure: Boolean,
    val viewOrientation: String,
    override val timestamp: Long,
    val isMetadataStored: Boolean,
    val source: Int,
) : SessionLog {
    /**
     * Only clearBitmap inside the class can change it after construction.
     */
    var bitmap: Bitmap? = bitmap
        private set

    override val logType: String = "SCREENSHOT"

    // Source 0 marks a manually captured screenshot
    private val isManuallyCaptured
        get() = source == 0

    /**
     * Only the bitmap is dropped. Every field used by srJsonRep stays, so the log can still be
     * serialized.
     */
    fun clearBitmap() {
        bitmap = null
    }

    class Builder {
        private var bitmap: Bitmap? = null
        private var fullScreenName: String? = null
        private var source: Int? = null
        private var viewOrientation: String? = null
        /**
         * Zero means unset, and isValid rejects it.
         */
        private var timestamp: Long = 0
        private var screenSecure: Boolean = false
        private var metadataStored: Boolean = false
        private var fileName: String? = null
        private var screenName: String? = null

        /**
         * build returns null unless the full screen name, orientation and source are set and the
         * timestamp is non-zero.
         */
        private val isValid: Boolean
            get() = fullScreenName != null && viewOrientation != null && timestamp != 0L && source != null

        fun setBitmap(bitmap: Bitmap?) =
            apply {
                this.bitmap = bitmap
            }

        fun setFullScreenName(fullScreenName: String?) =
            apply {
                this.fullScreenName = fullScreenName
            }

        fun setViewOrientation(viewOrientation: String) =
            apply {
                this.viewOrientation = viewOrientation
            }

        fun setTimestamp(timestamp: Long) =
            apply {
                this.timestamp = timestamp
            }

        fun setScreenSecure(isScreenSecure: Boolean) =
            apply {
                this.screenSecure = isScreenSecure
            }

        fun setMetadataStored(isMetadataStored: Boolean) =
            apply {
                this.metadataStored = isMetadataStored
            }

        fun setSource(source: Int) =
            apply {
                this.source = source
            }

        /**
         * Copies every field, including the bitmap reference, so a changed log can be built from
         * an existing one.
         */
        fun copyFrom(origin: ScreenshotLog): Builder =
            apply {
                bitmap = origin.bitmap
                metadataStored = origin.isMetadataStored
                timestamp = origin.timestamp
                fullScreenName = origin.fullScreenName
                viewOrientation = origin.viewOrientation
                fileName = origin.fileName
                screenName = origin.screenName
                screenSecure = origin.isScreenSecure
                source = origin.source
            }

        fun build(): ScreenshotLog? {
            if (!isValid) {
                return null
            }
            // Missing names are derived here. With timestamp 1700 and no file name, the file name
            // becomes sr_1700.webp. With full name com.app.MainActivity and no screen name, the
            // screen name becomes MainActivity.
            return ScreenshotLog(
                bitmap = bitmap,
                fileName = fileName ?: String.format("sr_%s.webp", timestamp),
                screenName = screenName ?: fullScreenName?.split(".")?.lastOrNull() ?: "NA",
                fullScreenName = fullScreenName ?: "NA",
                isScreenSecure = screenSecure,
                viewOrientation = viewOrientation!!,
                timestamp = timestamp,
                isMetadataStored = metadataStored,
                source = source ?: return null,
            )
        }

        companion object {
            /**
             * The returned builder has no source, so setSource must be called before build, or
             * build returns null.
             */
            fun fromActivity(activity: Activity): Builder {
                val currentFullScreenName = InstabugCore.getCurrentView()

                // Check the current orientation of the activity
                val orientation =
                    if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        "landscape"
                    } else {
                        "portrait"
                    }

                return Builder()
                    .setFullScreenName(currentFullScreenName)
                    .setTimestamp(TimeUtils.currentTimeMillis())
                    .setViewOrientation(viewOrientation = orientation)
            }
        }
    }

    /**
     * Rebuilt from the current fields on every read; the bitmap itself is never included.
     */
    override val srJsonRep: JSONObject
        get() = JSONObject()
            .apply {
                put("timestamp", timestamp)
                put("log_type", logType)
                put("screenshot_identifier", fileName)
                put("screen_name", screenName)
                put("screen_long_name", fullScreenName)
                put("orientation", viewOrientation)
                put("is_flag_secure", isScreenSecure)
                // The manually_captured key is written only when true, so it is absent for every
                // other source.
                if (isManuallyCaptured) {
                    put("manually_captured", isManuallyCaptured)
                }
            }
}
