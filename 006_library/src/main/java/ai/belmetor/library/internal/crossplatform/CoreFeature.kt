package ai.belmetor.library.internal.crossplatform

import androidx.annotation.IntDef

@Retention(AnnotationRetention.SOURCE)
@IntDef(
    flag = true,
    value = [CoreFeature.W3C_EXTERNAL_TRACE_ID, CoreFeature.W3C_ATTACHING_GENERATED_HEADER, CoreFeature.W3C_ATTACHING_CAPTURED_HEADER]
)
/**
 * Source-only annotation limiting Int parameters to the feature constants below; lint checks call
 * sites, and nothing of it exists at runtime.
 */
annotation class CoreFeature {
    companion object {

        /**
         *  Constant to check feature status for W3C External Trace ID
         */
        const val W3C_EXTERNAL_TRACE_ID = 1

        /**
         *  Constant to check feature status for Attaching Generated W3C External Trace ID Header
         */
        const val W3C_ATTACHING_GENERATED_HEADER = 2

        /**
         *  Constant to check feature status for Attaching Captured W3C External Trace ID Header
         */
        const val W3C_ATTACHING_CAPTURED_HEADER = 3
    }
}
