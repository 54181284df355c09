/*
 * Defines the three repro mode ints that are stored per issue type, with @IntDef limiting
 * annotated uses to these values.
 */
package ai.belmetor.library

import androidx.annotation.IntDef
import androidx.annotation.Keep

/**
 * Repro Modes
 */
@IntDef(
    ReproMode.Disable,
    ReproMode.EnableWithNoScreenshots,
    ReproMode.EnableWithScreenshots
)
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.TYPE
)
@Keep
public annotation class ReproMode {
    public companion object {
        public const val Disable: Int = 0
        public const val EnableWithNoScreenshots: Int = 1
        /**
         * This evaluates to 3. Bit 0 is shared with EnableWithNoScreenshots (1), and bit 1 is set
         * only in this mode.
         */
        public const val EnableWithScreenshots: Int = 1 or (1 shl 1)
    }
}
