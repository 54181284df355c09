package ai.belmetor.library.invocation

import android.view.MotionEvent

/** Invokes the SDK's reporting UI from the user's gestures. */
interface InvocationManagerContract {
    fun handle(event: MotionEvent?)
}
