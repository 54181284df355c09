package ai.belmetor.library.featuresflags.configs;

import org.json.JSONObject;

public interface FeatureFlagsConfigs {
    void parse(JSONObject flagsObject);

    void reset();

    /**
     * The default reset does nothing, so only implementers that keep state need to override it.
     */
    abstract class DefaultImpls {
        public static void reset(FeatureFlagsConfigs $this) {
        }
    }
}
