/*
 * Lists the Int ids allowed wherever this annotation is applied, kept at runtime retention; the
 * constants skip 2, so they are not a contiguous range.
 */
package ai.belmetor.library.visualusersteps

import androidx.annotation.IntDef

// enumerates the origin of repro entities
@IntDef(
    ReproProxyAuthID.Bugs,
    ReproProxyAuthID.SessionReplay,
    ReproProxyAuthID.Fatals,
    ReproProxyAuthID.NonFatals,
    ReproProxyAuthID.ANR,
    ReproProxyAuthID.AppHangs,
    ReproProxyAuthID.ForceRestarts
)
@Retention(AnnotationRetention.RUNTIME)
internal annotation class ReproProxyAuthID {
    companion object {
        const val Bugs: Int = 1
        const val SessionReplay: Int = 3
        const val Fatals: Int = 4
        const val NonFatals: Int = 5
        const val ANR: Int = 6
        const val AppHangs: Int = 7
        const val ForceRestarts: Int = 8
    }
}
