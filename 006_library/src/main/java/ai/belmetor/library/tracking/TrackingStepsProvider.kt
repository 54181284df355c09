package ai.belmetor.library.tracking

import ai.belmetor.library.model.UserStep

/** Takes user steps recorded outside the SDK's own tracking, such as a web view's. */
fun interface TrackingStepsProvider {
    fun addUserStep(step: UserStep)
}
