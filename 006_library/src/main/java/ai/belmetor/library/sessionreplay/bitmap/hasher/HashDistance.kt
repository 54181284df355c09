package ai.belmetor.library.sessionreplay.bitmap.hasher

/** The Hamming distance of two hashes: the number of differing bits (extra bytes of the longer count as differing). */
object HashDistance {
    fun hammingDistance(first: ByteArray, second: ByteArray): Int {
        val common = minOf(first.size, second.size)
        var distance = 0
        for (i in 0 until common) {
            distance += Integer.bitCount((first[i].toInt() xor second[i].toInt()) and 0xFF)
        }
        return distance + (maxOf(first.size, second.size) - common) * 8
    }
}
