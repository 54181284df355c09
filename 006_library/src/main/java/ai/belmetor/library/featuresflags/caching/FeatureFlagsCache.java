package ai.belmetor.library.featuresflags.caching;

import ai.belmetor.library.featuresflags.model.BelmetorFeatureFlag;

import java.util.List;

/**
 * Storage for feature flags. insertFlagList deletes the rows of the given keys.
 */
public interface FeatureFlagsCache {
    void insertFlags(BelmetorFeatureFlag... belmetorFeatureFlags);

    void insertFlagList(List<String> featureFlagKeys);

    List<BelmetorFeatureFlag> getFlagsForPercentage(float percentage);

    void deleteAll();

    int trimToLimit(int limit);
}
