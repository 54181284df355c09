/*
 * Maps a nullable Boolean to 1 for true, 0 for false, -1 for null.
 */
package ai.belmetor.library.util.extenstions

internal fun Boolean?.asInt(): Int =
    when (this) {
        true -> 1
        false -> 0
        else -> -1
    }
