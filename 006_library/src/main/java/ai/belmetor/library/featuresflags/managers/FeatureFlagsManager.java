/*
 * Declares adding, removing by name and clearing feature flags, syncing them, and reading them for
 * a percentage, which may yield null.
 */
package ai.belmetor.library.featuresflags.managers;

import ai.belmetor.library.featuresflags.model.BelmetorFeatureFlag;

import androidx.annotation.Nullable;

import java.util.List;

public interface FeatureFlagsManager {
    void addFlags(BelmetorFeatureFlag... belmetorFeatureFlags);

    void removeFlags(String... featuresFlags);

    void clearFlags();

    @Nullable
    List<BelmetorFeatureFlag> getFlagsForPercentage(float percentage);

    void syncFlags();
}
