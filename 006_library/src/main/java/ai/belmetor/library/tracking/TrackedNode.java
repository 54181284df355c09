package ai.belmetor.library.tracking;

import androidx.annotation.Nullable;

/** A screen in the screens tree: an activity, fragment or compose node. */
public interface TrackedNode {
    int getId();

    String getSimpleName();

    @Nullable
    String getFullName();

    boolean isActive();

    boolean isVisible();

    long getActivationTime();

    long getUserDefinitionTime();

    void activate();

    void deactivate();

    void defineByUser();
}
