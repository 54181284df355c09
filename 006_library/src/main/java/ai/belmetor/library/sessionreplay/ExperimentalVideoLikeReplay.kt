/*
 * Defines an opt-in marker: calling an annotated function without opting in fails compilation with
 * the privacy warning above.
 */
package ai.belmetor.library.sessionreplay

import kotlin.RequiresOptIn
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@RequiresOptIn(
    level = RequiresOptIn.Level.ERROR,
    message = "Video-like Session Replay may capture sensitive UI unmasked in some cases. " +
        "USE AT YOUR OWN DISCRETION TO PREVENT PII LEAKAGE. Opt in ONLY after validating masking/privacy in your app."
)
/**
 * BINARY retention stores the marker in compiled classes, so callers in other modules must still
 * opt in.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class ExperimentalVideoLikeReplay
