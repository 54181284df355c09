package ai.belmetor.library.sessionreplay.bitmap.hasher

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Difference hash: the bitmap is scaled to 9x8, turned to luminance, and each bit tells whether a
 * pixel is brighter than its right neighbour (64 bits, 8 bytes).
 */
internal class PixelHasher : BitmapHasher {
    override fun hash(bitmap: Bitmap): ByteArray? = runCatching {
        val scaled = Bitmap.createScaledBitmap(bitmap, WIDTH, HEIGHT, true)
        val pixels = IntArray(WIDTH * HEIGHT)
        scaled.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT)
        if (scaled !== bitmap) scaled.recycle()
        val hash = ByteArray(HEIGHT)
        for (row in 0 until HEIGHT) {
            var bits = 0
            for (col in 0 until WIDTH - 1) {
                val left = luminance(pixels[row * WIDTH + col])
                val right = luminance(pixels[row * WIDTH + col + 1])
                bits = (bits shl 1) or (if (left > right) 1 else 0)
            }
            hash[row] = bits.toByte()
        }
        hash
    }.getOrNull()

    private fun luminance(color: Int): Int =
        (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000

    private companion object {
        const val WIDTH = 9
        const val HEIGHT = 8
    }
}
