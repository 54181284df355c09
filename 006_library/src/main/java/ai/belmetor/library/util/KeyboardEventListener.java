/*
 * Reports soft keyboard open/close changes for an activity and passes focus moves to the
 * repro-steps proxy. The constructor adds a global layout listener and this object as a global
 * focus listener on the activity's root view, and unregisterKeyboardListener removes both. On each
 * layout pass, isKeyboardOpen measures the root view against the visible window frame on an IO
 * task and posts the result to the main thread. The callback fires only when that result differs
 * from the last stored one. The activity is held weakly; once it is gone, nothing is registered
 * and measurements report closed.
 */
package ai.belmetor.library.util;

import ai.belmetor.library.internal.servicelocator.CoreServiceLocator;
import ai.belmetor.library.util.threading.PoolProvider;
import ai.belmetor.library.view.ViewUtils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public class KeyboardEventListener implements ViewTreeObserver.OnGlobalFocusChangeListener {

    private static final String OPEN_KEYBOARD_TASK_KEY = "open_keyboard_task";
    private final ViewTreeObserver.OnGlobalLayoutListener listener;
    /**
     * Weak so this object does not keep the activity alive; every use goes through getRootView,
     * which accepts a cleared reference.
     */
    private final WeakReference<Activity> activityRef;
    private final KeyboardCallback callback;

    public KeyboardEventListener(@NonNull Activity activity, @NonNull KeyboardCallback callback) {
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;

        listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts false and stays false until the asynchronous check started in the initializer
            // below posts its result.
            private boolean wasKeyboardOpen;

            {
                isKeyboardOpen(activityRef.get(), new KeyboardOpenCallback() {
                    @Override
                    public void onResult(Boolean isOpen) {
                        wasKeyboardOpen = isOpen;
                    }
                });
            }

            @Override
            public void onGlobalLayout() {
                isKeyboardOpen(activityRef.get(), new KeyboardOpenCallback() {
                    @Override
                    public void onResult(Boolean isOpen) {
                        // Only changes are dispatched: if false is stored and a layout measures
                        // true, the callback gets true and true is stored, while a later layout
                        // that still measures true calls nothing.
                        if (isOpen != wasKeyboardOpen) {
                            dispatchKeyboardEvent(isOpen);

                            wasKeyboardOpen = isOpen;
                        }
                    }
                });
            }
        };
        registerKeyboardListener(activityRef.get());
        registerFocusChangeListener(activityRef.get());
    }

    private void registerFocusChangeListener(@Nullable Activity activity) {
        View rootView = getRootView(activity);

        if (rootView != null) {

            rootView.getViewTreeObserver().
                    addOnGlobalFocusChangeListener(this);
        }
    }

    private void registerKeyboardListener(@Nullable Activity activity) {

        View rootView = getRootView(activity);

        if (rootView != null) {

            rootView.getViewTreeObserver().
                    addOnGlobalLayoutListener(listener);
        }
    }

    private void dispatchKeyboardEvent(boolean isOpen) {
        callback.isOpen(isOpen);
    }

    public final void unregisterKeyboardListener() {
        // Removes both listeners the constructor added; below API 16, or when the activity or its
        // root view cannot be obtained, nothing is removed.
        if (Build.VERSION.SDK_INT >= 16 && activityRef != null) {
            View rootView = getRootView(activityRef.get());

            if (rootView != null) {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                rootView.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
            }

        }
    }

    public final void isKeyboardOpen(@Nullable Activity activity, KeyboardOpenCallback mainThreadOpenKeyBoardCallback) {
        PoolProvider.postOrderedIOTask(OPEN_KEYBOARD_TASK_KEY, () -> {
            boolean isKeyboardOpen = false;

            View rootView = getRootView(activity);

            if (rootView != null) {
                Rect r = new Rect();

                //r will be populated with the coordinates of your view that area still visible.
                rootView.getWindowVisibleDisplayFrame(r);

                // Height hidden from the visible frame: a 2000 px root with a 1200 px visible
                // frame gives 800 px, which counts as open only if it exceeds 100 dp converted to
                // pixels.
                int heightDiff = activity.getWindow().getDecorView().getRootView().getHeight() - r.height();
                if (heightDiff > ViewUtils.convertDpToPx(activity, 100.0F)) { // if more than 100 dp, its probably a keyboard...
                    isKeyboardOpen = true;
                }
            }

            // Measurement runs on an IO pool thread, so the result reaches the callback through a
            // main-looper Handler; a missing root view reports false.
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            boolean finalIsKeyboardOpen = isKeyboardOpen;
            mainThreadHandler.post(() -> mainThreadOpenKeyBoardCallback.onResult(finalIsKeyboardOpen));
        });

    }

    @Nullable
    View getRootView(@Nullable Activity activity) {
        // Returns null for a null activity or when reading the decor view throws; the exception is
        // only logged.
        View rootView = null;
        if (activity != null) {
            try {
                rootView = activity.getWindow().getDecorView().getRootView();
            } catch (Exception e) {
                BelmetorSDKLogger.v("BELMETOR-Core", "Couldn't find activity root view while registering keyboard listener due to: " + e.getMessage());
            }
        }

        return rootView;
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // A null new focus is ignored. Focus on a view that is not an EditText clears the stored
        // view and logs the keyboard as closed, while focus on a different EditText stores it
        // weakly and logs the move.
        if (newFocus != null) {
            if (!(newFocus instanceof EditText)) {
                // Focus moved to a view that is not an EditText
                CoreServiceLocator.getReproStepsProxy().setLastView(null);
                CoreServiceLocator.getReproStepsProxy().logKeyboardEvent(false);
            } else if (oldFocus == null || oldFocus != newFocus) {
                // Focus moved to a different EditText view
                CoreServiceLocator.getReproStepsProxy().setLastView(new WeakReference<>(newFocus));
                CoreServiceLocator.getReproStepsProxy().logFocusChange(oldFocus, newFocus);
            }
        }

    }

    public interface KeyboardCallback {
        void isOpen(boolean isOpen);
    }

    public interface KeyboardOpenCallback {
        void onResult(Boolean aBoolean);
    }
}
