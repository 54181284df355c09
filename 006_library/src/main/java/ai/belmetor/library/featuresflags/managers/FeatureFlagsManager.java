package ai.belmetor.library.featuresflags.managers;

import ai.belmetor.library.featuresflags.model.BelmetorFeatureFlag;

import java.util.List;

/**
 * Feature flags are added as flag objects and removed by their string keys.
 */
public interface FeatureFlagsManager {
    void removeAllFeatureFlags();

    void addFeatureFlags(BelmetorFeatureFlag... belmetorFeatureFlagArr);

    void trimToLimit();

    void removeFeatureFlags(String... strArr);

    List getAllFeatureFlags(float currentPercentage);
}
