package ai.belmetor.library.sessionreplay.bitmap.operations

import ai.belmetor.library.LogProcessor
import android.graphics.Bitmap

/** Scales a bitmap down, keeping its aspect ratio, so that its shorter side is at most [minSide] pixels. */
internal class MinSizeDownscaler(
    private val minSide: Int = 480,
) : LogProcessor<Bitmap> {
    override fun process(input: Bitmap): Bitmap {
        val shorterSide = minOf(input.width, input.height)
        if (shorterSide <= minSide) return input
        val scale = minSide.toFloat() / shorterSide
        return Bitmap.createScaledBitmap(
            input,
            (input.width * scale).toInt().coerceAtLeast(1),
            (input.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }
}
