/*
 * Applies a features JSON response; reset does nothing unless overridden.
 */
package ai.belmetor.library.featuresflags.configs;

import org.json.JSONObject;

public interface FeatureFlagsConfigs {
    void updateConfigs(JSONObject featuresResponse);

    default void reset() {
    }
}
