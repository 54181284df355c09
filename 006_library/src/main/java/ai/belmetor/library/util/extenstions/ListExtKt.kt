/*
 * Joins a list's elements with ", " and turns a null list into an empty string.
 */
package ai.belmetor.library.util.extenstions

internal fun List<*>?.convertToString(): String {
    return this?.joinToString(", ") ?: ""
}
