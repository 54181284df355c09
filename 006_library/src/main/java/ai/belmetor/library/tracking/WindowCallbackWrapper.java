package ai.belmetor.library.tracking;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * Wrapper class for Original callbacks which used to intercept user interaction( Touch events )
 */

@SuppressWarnings("ALL")
public class WindowCallbackWrapper implements Window.Callback {

    /**
     * Every callback is passed straight to this delegate, so it must not be null.
     */
    private final Window.Callback delegate;

    /**
     * Setup Wrapper
     */
    /* package */ WindowCallbackWrapper(Window.Callback originalWindowCallbacks) {
        delegate = originalWindowCallbacks;
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return delegate.dispatchKeyEvent(event);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return delegate.dispatchKeyShortcutEvent(event);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Forward to the original callback, then track the event; only the
        // original callback's failure is rethrown.
        Throwable error = null;
        boolean returnVal = false;
        try {
            returnVal = delegate.dispatchTouchEvent(event);
        } catch (Throwable e) {
            error = e;
        }
        try {
            // Tracking runs even if the delegate threw. Any error from tracking is swallowed, so
            // it never changes the app's touch result or exception.
            TouchEventTracker.trackTouchEvent2(event);
        } catch (Throwable e) {
        }
        // The delegate's exception is rethrown unchanged and only after tracking, so the app sees
        // the same failure it would without the wrapper.
        if (error != null) rethrowError(error);

        // This is only reached when the delegate did not throw. The delegate's return value is
        // passed back untouched.
        return returnVal;
    }

    private void rethrowError(Throwable error) {
        // rethrow never returns normally. The throw here only satisfies the compiler.
        throw rethrow(error);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        // The unchecked cast to T is erased at runtime. This lets a checked Throwable propagate
        // without being wrapped or declared.
        throw (T) error;
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return delegate.dispatchTrackballEvent(event);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return delegate.dispatchGenericMotionEvent(event);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return delegate.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public View onCreatePanelView(int featureId) {
        return delegate.onCreatePanelView(featureId);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return delegate.onCreatePanelMenu(featureId, menu);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return delegate.onPreparePanel(featureId, view, menu);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return delegate.onMenuOpened(featureId, menu);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return delegate.onMenuItemSelected(featureId, item);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        delegate.onWindowAttributesChanged(attrs);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public void onContentChanged() {
        delegate.onContentChanged();
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        delegate.onWindowFocusChanged(hasFocus);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public void onAttachedToWindow() {
        delegate.onAttachedToWindow();
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public void onDetachedFromWindow() {
        delegate.onDetachedFromWindow();
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        delegate.onPanelClosed(featureId, menu);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public boolean onSearchRequested() {
        return delegate.onSearchRequested();
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return delegate.onSearchRequested(searchEvent);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return delegate.onWindowStartingActionMode(callback);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        delegate.onActionModeStarted(mode);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return delegate.onWindowStartingActionMode(callback, type);
    }

    /**
     * real event callback method from Android OS
     */
    @Override
    public void onActionModeFinished(ActionMode mode) {
        delegate.onActionModeFinished(mode);
    }

    /**
     * to get original callback methods instead of this wrapper
     */
    public Window.Callback getOriginalCallback() {
        // Returns the callback given to the constructor, never this wrapper.
        return delegate;
    }
}
