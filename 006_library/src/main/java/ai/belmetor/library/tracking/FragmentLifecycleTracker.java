/*
 * Relays fragment lifecycle events to the shared tracking delegate once this callback object is
 * registered with a FragmentManager. Each of the seven overridden callbacks first runs the base
 * implementation, then passes only the fragment to the matching method on
 * BelmetorInternalTrackingDelegate, dropping the manager, context, view and saved state. Callbacks
 * not overridden here, such as created, destroyed or view destroyed, reach the delegate by no path
 * in this class.
 */
package ai.belmetor.library.tracking;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class FragmentLifecycleTracker extends FragmentManager.FragmentLifecycleCallbacks {

    @Override
    public void onFragmentAttached(FragmentManager fm, Fragment fragment, Context context) {
        super.onFragmentAttached(fm, fragment, context);
        // The context is not forwarded, so the delegate has to get whatever it needs from the
        // fragment itself.
        BelmetorInternalTrackingDelegate.getInstance().onFragmentAttached(fragment);
    }

    @Override
    public void onFragmentViewCreated(
            FragmentManager fm, Fragment fragment, View v, Bundle savedInstanceState) {
        super.onFragmentViewCreated(fm, fragment, v, savedInstanceState);
        // The created view and saved state bundle are dropped; the delegate only learns which
        // fragment now has a view.
        BelmetorInternalTrackingDelegate.getInstance().onFragmentViewCreated(fragment);
    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment fragment) {
        super.onFragmentStarted(fm, fragment);
        // The delegate singleton is looked up on each callback rather than kept in a field.
        BelmetorInternalTrackingDelegate.getInstance().onFragmentStarted(fragment);

    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
        super.onFragmentResumed(fm, fragment);
        BelmetorInternalTrackingDelegate.getInstance().onFragmentResumed(fragment);
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment fragment) {
        super.onFragmentPaused(fm, fragment);
        BelmetorInternalTrackingDelegate.getInstance().onFragmentPaused(fragment);
    }

    @Override
    public void onFragmentStopped(FragmentManager fm, Fragment fragment) {
        super.onFragmentStopped(fm, fragment);
        BelmetorInternalTrackingDelegate.getInstance().onFragmentStopped(fragment);
    }

    @Override
    public void onFragmentDetached(FragmentManager fm, Fragment fragment) {
        super.onFragmentDetached(fm, fragment);
        BelmetorInternalTrackingDelegate.getInstance().onFragmentDetached(fragment);
    }

}
