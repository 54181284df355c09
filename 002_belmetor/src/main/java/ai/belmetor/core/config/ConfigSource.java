/*
 * Configuration source contract that loads raw bytes, holds stored metadata, exposes defaults and
 * a clearable mutable override layer, and serializes to JSON.
 */
package ai.belmetor.core.config;

import org.json.JSONObject;

public interface ConfigSource {
    JSONObject toJson();

    void loadBytes(byte[] bytes);

    void setStore(ConfigCacheMeta data);

    ConfigCacheMeta getStore();

    MutableConfig getOverrides();

    void clearOverrides();

    ConfigReader getDefaults();

    void refresh();
}
