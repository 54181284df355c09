/*
 * Lazily created singleton that hands touch events to the user steps touch collector.
 */
package ai.belmetor.library.tracking;

import ai.belmetor.library.usersteps.UserStepsTouchCollector;

import android.view.MotionEvent;

public class UserStepsTouchTracker {
    /**
     * Set on the first getInstance call; the private constructor leaves that call as the only way
     * to get an instance.
     */
    private static UserStepsTouchTracker instance = null;

    private UserStepsTouchTracker() {

    }

    public static UserStepsTouchTracker getInstance() {
        if (instance == null)
            instance = new UserStepsTouchTracker();
        return instance;
    }

    /**
     * Passes the touch event on to the user steps collector
     */
    void trackEvent(MotionEvent ev) {
        UserStepsTouchCollector.getInstance().addTouchEvent(ev);
    }

}
