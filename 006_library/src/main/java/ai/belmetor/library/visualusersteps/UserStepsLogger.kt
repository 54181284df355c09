/*
 * Records a user action in two places on the ordered USER-STEPS executor. It always goes to the
 * repro proxy as a visual step. Only when TRACK_USER_STEPS is ENABLED is it also logged as a
 * UserStep in the recorder singleton. View types longer than 30 characters are trimmed before use
 * in that step's message and arguments.
 */
package ai.belmetor.library.visualusersteps

import ai.belmetor.library.Feature
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.model.UserStep
import ai.belmetor.library.tracking.UserStepsRecorder
import ai.belmetor.library.usersteps.UserStepsMessageGenerator
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.threading.OrderedExecutorService

internal class UserStepsLogger(
    private val executor: OrderedExecutorService,
    private val reproStepsProxy: ReproStepsCapturingProxy,
) : UserStepsLogging {
    private val isTrackUserStepsEnabled: Boolean
        get() =
            InstabugCore.getFeatureState("TRACK_USER_STEPS") == Feature.State.ENABLED

    override fun logStep(
        timestamp: Long,
        stepType: String,
        message: String,
        label: String?,
        viewType: String,
    ) {
        executeOnUserStepsThread {
            // Passes the message in the view position and no icon; the proxy itself decides
            // whether to keep the step.
            reproStepsProxy.addVisualUserStep(stepType, InstabugCore.getCurrentView(), message, null)
            if (isTrackUserStepsEnabled) {
                val step = UserStepsRecorder.getInstance()
                (
                    UserStep().apply {
                        this.timeStamp = timestamp
                        // The message and the args both use the trimmed view type and the label;
                        // the timestamp is the caller's, not the moment the job runs.
                        this.message = generateStepMessage(stepType, viewType, label)
                        this.type = stepType
                        this.args = UserStep.Args(this.type, label, trimViewType(viewType), InstabugCore.getCurrentView())
                    }
                    ).also { step.logStep(it) }
            }
        }
    }

    private fun generateStepMessage(type: String, viewType: String, id: String?): String = UserStepsMessageGenerator.generateUserActionStepMessage(type, trimViewType(viewType), null, id, InstabugCore.getCurrentView())

    fun trimViewType(viewType: String): String {
        // Example: a 42-character view type is cut to its first 30 characters with a warning,
        // while one of exactly 30 passes unchanged.
        if (viewType.length > 30) {
            BelmetorSDKLogger.w(
                "BELMETOR-Core",
                "User steps View Type string exceed the 30 characters limit. Extra characters will be trimmed",
            )
            return viewType.substring(0, 30)
        }
        return viewType
    }

    private fun executeOnUserStepsThread(runnable: Runnable) = executor.execute("USER-STEPS", runnable)
}
