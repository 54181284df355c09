/*
 * Adapts an SrLogSink to a Receiver of UserStep: each step passed to invoke goes straight to the
 * sink, unchanged and unfiltered.
 */
package ai.belmetor.library.logscollection

import ai.belmetor.library.model.UserStep

/** Hands user steps to a log sink. */
class UserStepsLogger private constructor(private val sink: SrLogSink) : Receiver<UserStep> {
    override fun invoke(log: UserStep) = sink(log)

    companion object {
        @JvmStatic
        fun create(sink: SrLogSink): UserStepsLogger = UserStepsLogger(sink)
    }
}
