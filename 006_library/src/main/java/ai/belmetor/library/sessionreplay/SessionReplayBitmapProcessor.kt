package ai.belmetor.library.sessionreplay

import ai.belmetor.library.LogProcessor
import ai.belmetor.library.sessionreplay.model.ScreenshotLog
import android.graphics.Bitmap

/***
 * Wraps a LogProcessor<Bitmap> to process the bitmap of a ScreenshotLog
 * and clears its bitmap when processing the bitmap fails
*/
internal class SessionReplayBitmapProcessor(
    private val bitmapProcessor: LogProcessor<Bitmap>,
) : LogProcessor<ScreenshotLog> {
    /**
     * Secure screenshots and screenshots without a bitmap are returned untouched.
     */
    override fun process(input: ScreenshotLog): ScreenshotLog {
        // No need for more processing if the screen is secured
        if (input.isScreenSecure) return input
        val bitmap = input.bitmap ?: return input // return [input] as it is if the bitmap is null

        val processed = bitmapProcessor.process(bitmap)

        // Null means processing failed. The input itself is mutated and returned, whereas success
        // builds a new copy holding the processed bitmap.
        return if (processed == null) {
            input.clearBitmap()
            input
        } else {
            ScreenshotLog
                .Builder()
                .copyFrom(input)
                .setBitmap(processed)
                .build() ?: input
        }
    }
}
