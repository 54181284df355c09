package ai.belmetor.core.client

/**
 * Thrown when a drain emitted zero segments although the hasData pre-check reported buffered data.
 */
class ZeroSegmentDrainException : Exception("Drain emitted zero segments after hasData pre-check")
