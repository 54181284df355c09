/*
 * Encodes a screenshot bitmap as WebP, at a quality chosen from the configured screenshot quality
 * mode, and writes it to the given stream.
 */
package ai.belmetor.library.sessionreplay.bitmap

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import android.graphics.Bitmap
import android.os.Build
import java.io.OutputStream

/** Writes screenshots as WebP, at the high compression quality for quality mode 1 and the normal one otherwise. */
internal class WebpBitmapCompressor(
    private val configurations: SessionReplayConfigurations,
) : BitmapCompressor {
    override fun compress(bitmap: Bitmap, outputStream: OutputStream) {
        // Mode 1 is ScreenshotQuality.HIGH. NORMAL, GREYSCALE and any other value use the normal
        // quality.
        val quality = if (configurations.getEffectiveStepsMode() == 1) {
            configurations.screenshotsCompressionHigh
        } else {
            configurations.screenshotsCompressionQuality
        }
        // WEBP_LOSSY exists from API 30 (R); older devices fall back to the deprecated WEBP
        // format.
        val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            @Suppress("DEPRECATION")
            Bitmap.CompressFormat.WEBP
        }
        // The 0..1 fraction becomes a 0..100 quality: 0.25 gives 25, and 1.3 gives 130, which is
        // clamped to 100. If compress returns false, check throws IllegalStateException.
        check(bitmap.compress(format, (quality * 100).toInt().coerceIn(0, 100), outputStream)) {
            "Couldn't compress the screenshot"
        }
    }
}
