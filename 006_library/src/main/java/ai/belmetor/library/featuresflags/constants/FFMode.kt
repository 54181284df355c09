package ai.belmetor.library.featuresflags.constants

import androidx.annotation.IntDef
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

/**
 * Runtime retention keeps the annotation visible to reflection; IntDef lets lint reject ints other
 * than the three modes below.
 */
@Retention(RetentionPolicy.RUNTIME)
@IntDef(FFMode.DISABLED, FFMode.FF, FFMode.EXPERIMENTS)
annotation class FFMode {
    companion object {
        /**
         * Feature flags disabled.
         *
         * @value const value [DISABLED]
         */
        const val DISABLED = 0

        /**
         * Feature flags enabled.
         *
         * @value const value [FF]
         */
        const val FF = 1

        /**
         * Feature flags enabled in experiments mode.
         *
         * @value const value [EXPERIMENTS]
         */
        const val EXPERIMENTS = 2
    }
}
