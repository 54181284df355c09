package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.sessionreplay.bitmap.hasher.BitmapHasher
import ai.belmetor.library.sessionreplay.bitmap.hasher.HashDistance
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.sessionreplay.model.ScreenshotLog
import ai.belmetor.library.util.BelmetorSDKLogger

/**
 * Sanitizer that drops bitmap frames whose hash is within the configured threshold
 * of the last kept frame's hash.
 *
 * When duplicate detection is disabled via configuration, or when hashing fails,
 * the frame is allowed through.
 */
internal class DuplicateFrameSanitizer(
    private val configuration: SessionReplayConfigurations,
    private val bitmapHasher: BitmapHasher,
) : Sanitizer<ScreenshotLog> {

    /**
     * Hash of the last kept or non-comparable frame. It is null until the first frame is hashed,
     * so the first frame is never treated as a duplicate.
     */
    private var lastHash: ByteArray? = null

    override fun sanitize(log: ScreenshotLog): ScreenshotLog? {
        val bitmap = log.bitmap

        // Secure-screen logs pass through before the null-bitmap check, so they are never hashed
        // and never change lastHash.
        if (log.isScreenSecure) {
            BelmetorSDKLogger.d("BELMETOR-SR", "Secure screen without bitmap \u2013 skipping.")
            return log
        }

        // A null bitmap is only kept for logs of source 1
        if (bitmap == null) {
            if (log.source != 1) {
                BelmetorSDKLogger.d(
                    "BELMETOR-SR",
                    "Screenshot log ignored: log with null bitmap. Log source=${log.source}",
                )
                return null
            }
        }

        if (isDuplicate(log)) {
            BelmetorSDKLogger.d("BELMETOR-SR", "Duplicate frame dropped for source:Log source=${log.source}")
            return null
        }

        return log
    }

    /**
     * Returns `true` if duplicate detection is enabled and the frame's hash is within
     * the configured threshold of the last kept hash.
     */
    private fun isDuplicate(log: ScreenshotLog): Boolean {
        if (!configuration.isScreenshotsDhashEnabled) return false

        // Only a null bitmap from source 1 gets here. It is kept, and the reference hash is left
        // unchanged.
        val bitmap = log.bitmap ?: return false

        val currentHash = bitmapHasher.hash(bitmap)
        if (currentHash == null) {
            BelmetorSDKLogger.w(
                "BELMETOR-SR",
                "Failed to hash bitmap. Skipping duplicate detection and keeping bitmap as-is."
            )
            return false
        }

        // Non-comparable frames are always kept, but they still become the reference for the next
        // frame.
        if (!ScreenNode.isComparable(log)) {
            lastHash = currentHash
            return false
        }

        val distance = lastHash?.let { HashDistance.hammingDistance(it, currentHash) }
        // The range is inclusive. With a threshold of 5, a distance of 5 is dropped and 6 is kept.
        // A negative threshold gives an empty range, so nothing is dropped.
        val duplicate = distance != null && distance in 0..configuration.duplicatesHammingDistance

        // Dropped frames do not move the reference, so gradual change is measured against the last
        // kept frame.
        if (!duplicate) lastHash = currentHash

        return duplicate
    }
}
