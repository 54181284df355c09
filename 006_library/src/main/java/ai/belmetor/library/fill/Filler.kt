package ai.belmetor.library.fill

/** Writes the values of an [F] into a [T]. */
interface Filler<T, F> {
    fun T.fill(from: F)
}
