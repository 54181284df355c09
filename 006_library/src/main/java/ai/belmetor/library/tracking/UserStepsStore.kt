package ai.belmetor.library.tracking

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.model.UserStep
import ai.belmetor.library.logscollection.SrLogSink
import ai.belmetor.library.util.LimitConstraintApplier
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import java.util.Collections

/**
 * Keeps at most the limit's number of steps and drops the oldest first.
 */
internal class UserStepsStore(
    initialUserStepArray: List<UserStep>? = null,
    private val limitsApplier: LimitConstraintApplier? = null,
) : SrLogSink, UserStepConsumer {

    private val userSteps: MutableList<UserStep>

    /**
     * Initialize UserStepsStore with user Step Array or empty if not provided.
     * @param  initialUserStepArray - List of UserSteps to be set at initialization stage.
     */
    init {
        // A given list is wrapped, not copied, so it and this store share the same storage.
        // Otherwise storage is preallocated to the limit.
        userSteps = initialUserStepArray?.let { Collections.synchronizedList(it) } ?: Collections.synchronizedList(
            ArrayList(getLimit()),
        )
    }

    private fun getLimit(): Int {
        // The default limit is 100; a null applier leaves it at 100.
        return limitsApplier?.applyConstraints(100) ?: 100
    }

    private fun validateUserStepsLimit(userStepsList: List<UserStep>) = runCatching {
        // The oldest steps are removed before each append until it fits, so a limit lowered by
        // the device's performance class also trims the steps already kept.
        repeat(userStepsList.size - getLimit() + 1) { userSteps.removeAt(0) }
    }
        .onFailure {
            val errorMessage = constructErrorMessage("Error while removing step from user steps", it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
        }

    private fun appendUserStep(userStepsList: MutableList<UserStep>, userStep: UserStep) = runCatching {
        userStepsList.add(userStep)
    }.onFailure {
        val errorMessage = constructErrorMessage("Error while adding step to user steps", it)
        InstabugCore.reportError(it, errorMessage)
        BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
    }

    /**
     * Get the currently holding User Steps
     * @return List of UserSteps
     */
    override fun getUserSteps(): List<UserStep> = runCatching {
        // Returns a snapshot, so later adds do not show up in it.
        userSteps.toList()
    }.onFailure {
        val errorMessage = constructErrorMessage("Error while getting user steps: ", it)
        InstabugCore.reportError(it, errorMessage)
        BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
    }.getOrDefault(emptyList())

    fun addLog(log: UserStep) {
        userSteps.let {
            validateUserStepsLimit(it)
            appendUserStep(it, log)
        }
    }

    override fun invoke(param: Any) {
        // The param must be a UserStep; any other type throws ClassCastException here.
        addLog(param as UserStep)
    }
}
