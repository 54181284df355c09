/*
 * Forwards window touch events to the invocation manager and then to the tracking delegate, and
 * does nothing while Belmetor is disabled.
 */
package ai.belmetor.library.tracking;

import ai.belmetor.library.Belmetor;
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator;
import ai.belmetor.library.invocation.InvocationManagerContract;

import android.view.MotionEvent;

public abstract class TouchEventTracker {
    public static void trackTouchEvent2(MotionEvent event) {
        if (!Belmetor.isEnabled()) return;

        InvocationManagerContract invocationManagerContract =
                CoreServiceLocator.getInvocationManagerContract();
        if (invocationManagerContract != null) {
            invocationManagerContract.handle(event);
        }

        // A null event can still reach the invocation manager above, but the delegate is only
        // called with a non-null event.
        if (event != null) {
            BelmetorInternalTrackingDelegate.getInstance().trackTouchEvent(event);
        }
    }
}
