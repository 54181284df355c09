package ai.belmetor.library.tracking

import ai.belmetor.library.model.UserStep

/** Gives the user steps kept so far. */
internal interface UserStepConsumer {
    fun getUserSteps(): List<UserStep>
}
