package ai.belmetor.library.sanitize

/** Tells whether an item may be kept. */
interface Validator<T> {
    fun isValid(item: T): Boolean
}
