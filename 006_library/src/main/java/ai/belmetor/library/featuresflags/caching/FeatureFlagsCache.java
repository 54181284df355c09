package ai.belmetor.library.featuresflags.caching;

import ai.belmetor.library.featuresflags.model.BelmetorFeatureFlag;

import java.util.List;

/**
 * Storage for feature flags. Reading and trimming both take a percentage argument.
 */
public interface FeatureFlagsCache {
    int trimToLimit(int limitPercentage);

    List getFeatureFlags(float currentPercentage);

    void insertFeatureFlags(BelmetorFeatureFlag... featureFlags);

    void deleteFeatureFlags(List flagsList);

    void deleteAll();
}
