package ai.belmetor.library.sessionreplay.bitmap.processor

import ai.belmetor.library.LogProcessor
import android.graphics.Bitmap

/** Applies the bitmap operations in order; null when one of them fails. */
internal class BitmapPipeline(
    private val operations: List<LogProcessor<Bitmap>>,
) : LogProcessor<Bitmap> {
    override fun process(input: Bitmap): Bitmap? = runCatching {
        operations.fold(input as Bitmap?) { bitmap, operation -> bitmap?.let(operation::process) }
    }.getOrNull()
}
