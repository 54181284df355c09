package ai.belmetor.library.sessionreplay.bitmap

import android.graphics.Bitmap
import java.io.OutputStream

/** Writes a bitmap to a stream; failures propagate. */
fun interface BitmapCompressor {
    fun compress(bitmap: Bitmap, outputStream: OutputStream)
}
