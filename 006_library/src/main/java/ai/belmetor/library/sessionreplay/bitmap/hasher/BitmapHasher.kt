package ai.belmetor.library.sessionreplay.bitmap.hasher

import android.graphics.Bitmap

/** Hashes a bitmap; null when it could not. */
fun interface BitmapHasher {
    fun hash(bitmap: Bitmap): ByteArray?
}
