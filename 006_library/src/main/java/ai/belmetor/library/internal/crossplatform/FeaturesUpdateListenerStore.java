/*
 * Holds a single features-updated listener. Reads and writes share one lock, so a get on any
 * thread sees the listener set most recently. Setting null clears it, and each set replaces the
 * one before.
 */
package ai.belmetor.library.internal.crossplatform;

import kotlin.Unit;

public final class FeaturesUpdateListenerStore implements FeaturesUpdateListenerHolder {
    private final Object lock = new Object();
    private OnFeaturesUpdatedListener featuresUpdatedListener;

    @Override
    public OnFeaturesUpdatedListener getFeaturesUpdatedListener() {
        synchronized (lock) {
            return featuresUpdatedListener;
        }
    }

    @Override
    public void setFeaturesUpdatedListener(OnFeaturesUpdatedListener OnFeaturesUpdatedListener) {
        synchronized (lock) {
            featuresUpdatedListener = OnFeaturesUpdatedListener;
            Unit unit = Unit.INSTANCE;
        }
    }

}
