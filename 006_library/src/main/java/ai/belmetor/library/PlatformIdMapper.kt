/*
 * Converts a pair of platform name and fallback number into an integer platform code, for example
 * ("FLUTTER", 1) gives 8.
 */
package ai.belmetor.library

import ai.belmetor.library.map.Mapper

internal class PlatformIdMapper :
    Mapper<
        Pair<
            String,
            Number,
            >,
        Int,
        > {
    override fun map(from: Pair<String, Number>): Int =
        when (from.first) {
            "ANDROID" -> 2
            "RN" -> 4
            "XAMARIN" -> 5
            "CORDOVA" -> 6
            "UNITY" -> 7
            "FLUTTER" -> 8
            else -> from.second.toInt()
        }
}
