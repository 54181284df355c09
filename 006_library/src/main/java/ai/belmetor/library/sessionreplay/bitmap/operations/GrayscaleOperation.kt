/*
 * A bitmap step in the screenshot pipeline that produces a desaturated copy only in greyscale
 * mode.
 */
package ai.belmetor.library.sessionreplay.bitmap.operations

import ai.belmetor.library.LogProcessor
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

/** Turns the bitmap to grayscale when the screenshot quality is greyscale (2); otherwise leaves it. */
internal class GrayscaleOperation(
    private val configurations: SessionReplayConfigurations,
) : LogProcessor<Bitmap> {
    override fun process(input: Bitmap): Bitmap {
        // Other modes return the same instance, so nothing is allocated and the caller gets its
        // own bitmap back.
        if (configurations.getEffectiveStepsMode() != 2) return input
        // A new ARGB_8888 bitmap of the same size, drawn into; the input is left untouched and is
        // not recycled here.
        val output = Bitmap.createBitmap(input.width, input.height, Bitmap.Config.ARGB_8888)
        // A saturation of 0 keeps each pixel's brightness and removes its colour.
        val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }) }
        Canvas(output).drawBitmap(input, 0f, 0f, paint)
        return output
    }
}
