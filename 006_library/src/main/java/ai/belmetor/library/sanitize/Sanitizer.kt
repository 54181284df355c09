package ai.belmetor.library.sanitize

/**
 * Cleans a type out of the non-serializable fields
 */
interface Sanitizer<T> {
    /**
     * cleans a type out of the non-serializable fields
     *
     * @param item to be cleaned
     *
     * @return the cleaned copy of the type
     */
    fun sanitize(item: T): T?
}
