/*
 * Declares the int issue-type codes that lint accepts, through @IntDef, where this annotation
 * marks a parameter, property or type. The codes are keys in repro mode maps. All, AllCrashes and
 * Crash are grouping values that ReproConfigurations expands into several simple types by matching
 * the exact value.
 */
package ai.belmetor.library

import androidx.annotation.IntDef

/**
 *
 * @suppress
 */
@IntDef(
    IssueType.Bug,
    IssueType.Crash,
    IssueType.SessionReplay,
    IssueType.Fatal,
    IssueType.NonFatal,
    IssueType.ANR,
    IssueType.AppHang,
    IssueType.ForceRestart,
    IssueType.All,
    IssueType.AllCrashes
)
/**
 * With SOURCE retention the annotation is left out of compiled classes, so these checks happen
 * only at lint time.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
internal annotation class IssueType {
    companion object {
        const val Bug = 0x00000001

        @Deprecated("Deprecated in favor of IssueType.AllCrashes that controls all types of crashes")
        const val Crash = 0x00000002
        const val SessionReplay = 0x00000004
        const val Fatal = 0x00000008
        const val NonFatal = 0x00000006
        const val ANR = 0x00000010
        const val AppHang = 0x00000020
        const val ForceRestart = 0x00000040
        const val All = 0x00000007
        const val AllCrashes = 0x0000007E
    }
}
